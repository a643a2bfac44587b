// Stand-in for Minecraft: a particle type without options; the type is its own options.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType getType() { return this; }

    @Override public MapCodec<SimpleParticleType> codec() {
        SimpleParticleType self = this;
        return new MapCodec<>() {
            @Override public DataResult<SimpleParticleType> decode(JsonObject json) { return DataResult.success(self); }
            @Override public void encode(SimpleParticleType value, JsonObject out) { }
        };
    }

    @Override public StreamCodec<? super RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() { return StreamCodec.unit(this); }
}
