package com.example.generichenshin.faiz.combat;

import com.mojang.serialization.MapCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/**
 * Options of the six Faiz slash / stab particle types: the type it was made for plus the quad size.
 * The colour follows the type (bot or top, see {@link FaizCombatParticles#COLOR_BOT}).
 */
public record FaizSlashParticleOptions(ParticleType<FaizSlashParticleOptions> type, float scale)
        implements ParticleOptions {

    /** In data form scale may be omitted (1.0); zero and negative values are rejected. */
    public static MapCodec<FaizSlashParticleOptions> createCodec(ParticleType<FaizSlashParticleOptions> type) {
        return ExtraCodecs.POSITIVE_FLOAT.optionalFieldOf("scale", 1.0f)
                .xmap(scale -> new FaizSlashParticleOptions(type, scale), FaizSlashParticleOptions::scale);
    }

    /** Only the scale goes on the wire; the type comes from the ParticleType that built the codec. */
    public static StreamCodec<ByteBuf, FaizSlashParticleOptions> createPacketCodec(ParticleType<FaizSlashParticleOptions> type) {
        return ByteBufCodecs.FLOAT.map(scale -> new FaizSlashParticleOptions(type, scale), FaizSlashParticleOptions::scale);
    }

    @Override
    public ParticleType<FaizSlashParticleOptions> getType() {
        return type;
    }
}
