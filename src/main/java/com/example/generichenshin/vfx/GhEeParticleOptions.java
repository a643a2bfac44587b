/*
 * Pairs a particle type with one float scale and builds the two serializers for that pair: a
 * named-field map codec and a network stream codec. The type itself is never serialized. Each
 * codec is created for one type and attaches it to every value it decodes.
 */
package com.example.generichenshin.vfx;

import com.mojang.serialization.MapCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

public record GhEeParticleOptions(ParticleType<GhEeParticleOptions> type, float scale) implements ParticleOptions {
	/**
	 * The "scale" key is optional and must be positive. A map without it decodes to scale 4.0.
	 */
	public static MapCodec<GhEeParticleOptions> codec(ParticleType<GhEeParticleOptions> type) {
		return ExtraCodecs.POSITIVE_FLOAT
				.optionalFieldOf("scale", 4.0f)
				.xmap(scale -> new GhEeParticleOptions(type, scale), GhEeParticleOptions::scale);
	}

	/**
	 * Only the float goes over the wire, and unlike the map codec it is not checked to be
	 * positive.
	 */
	public static StreamCodec<ByteBuf, GhEeParticleOptions> streamCodec(ParticleType<GhEeParticleOptions> type) {
		return ByteBufCodecs.FLOAT.map(scale -> new GhEeParticleOptions(type, scale), GhEeParticleOptions::scale);
	}

	@Override
	public ParticleType<GhEeParticleOptions> getType() {
		return type;
	}
}
