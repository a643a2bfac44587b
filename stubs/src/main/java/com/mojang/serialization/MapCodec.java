// Stand-in for Mojang's codec library: reads and writes a value as fields of a JSON object.
package com.mojang.serialization;

import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Works on Gson JsonObjects directly, where Mojang's MapCodec works through any DynamicOps.
 */
public abstract class MapCodec<A> {
    public abstract DataResult<A> decode(JsonObject json);

    public abstract void encode(A value, JsonObject out);

    static <A> MapCodec<A> field(Codec<A> codec, String name, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override public DataResult<A> decode(JsonObject json) {
                if (!json.has(name)) return optional ? DataResult.success(defaultValue) : DataResult.error("No key " + name + " in " + json);
                return codec.parse(json.get(name));
            }

            @Override public void encode(A value, JsonObject out) {
                // Writes the field even when it equals the default, unlike Mojang's
                // optionalFieldOf, which leaves default values out.
                if (value != null) out.add(name, codec.encodeStart(value));
            }
        };
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public DataResult<B> decode(JsonObject json) { return self.decode(json).map(to); }
            @Override public void encode(B value, JsonObject out) { self.encode(from.apply(value), out); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public DataResult<A> parse(JsonElement json) {
                return json != null && json.isJsonObject() ? self.decode(json.getAsJsonObject()) : DataResult.error("Not an object: " + json);
            }

            @Override public JsonElement encodeStart(A value) {
                JsonObject o = new JsonObject();
                self.encode(value, o);
                return o;
            }
        };
    }
}
