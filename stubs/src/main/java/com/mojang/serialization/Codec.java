// Stand-in for Mojang's codec library: turns values into JSON and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public interface Codec<A> {
    /**
     * Here parse reads a JsonElement directly, and encodeStart below returns JSON with no
     * DataResult to report failure, while the real Codec takes DynamicOps for both directions.
     */
    DataResult<A> parse(JsonElement json);

    JsonElement encodeStart(A value);

    Codec<Integer> INT = primitive("int", e -> e.getAsNumber().intValue());
    Codec<Float> FLOAT = primitive("float", e -> e.getAsNumber().floatValue());
    Codec<Double> DOUBLE = primitive("double", e -> e.getAsNumber().doubleValue());
    Codec<Boolean> BOOL = primitive("bool", JsonElement::getAsBoolean);
    Codec<String> STRING = primitive("string", JsonElement::getAsString);

    private static <T> Codec<T> primitive(String name, Function<JsonElement, T> read) {
        return new Codec<>() {
            @Override public DataResult<T> parse(JsonElement json) {
                if (json == null || !json.isJsonPrimitive()) return DataResult.error("Not a " + name + ": " + json);
                try {
                    return DataResult.success(read.apply(json));
                } catch (RuntimeException e) {
                    return DataResult.error("Not a " + name + ": " + json);
                }
            }

            @Override public JsonElement encodeStart(T value) {
                return value instanceof Number n ? new JsonPrimitive(n) : value instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(value));
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public DataResult<B> parse(JsonElement json) { return self.parse(json).map(to); }
            @Override public JsonElement encodeStart(B value) { return self.encodeStart(from.apply(value)); }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public DataResult<A> parse(JsonElement json) { return self.parse(json).flatMap(check); }
            // Encoding skips the check in this stub, whereas the real validate checks values on
            // encode as well as on decode.
            @Override public JsonElement encodeStart(A value) { return self.encodeStart(value); }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public DataResult<List<A>> parse(JsonElement json) {
                if (json == null || !json.isJsonArray()) return DataResult.error("Not a list: " + json);
                List<A> out = new ArrayList<>();
                for (JsonElement e : json.getAsJsonArray()) {
                    DataResult<A> r = self.parse(e);
                    if (!r.isSuccess()) return DataResult.error(r.error().get());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(List.copyOf(out));
            }

            @Override public JsonElement encodeStart(List<A> value) {
                JsonArray a = new JsonArray();
                value.forEach(v -> a.add(self.encodeStart(v)));
                return a;
            }
        };
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(this, name, false, null); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(this, name, true, null).xmap(Optional::ofNullable, o -> o.orElse(null));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.field(this, name, true, defaultValue); }
}
