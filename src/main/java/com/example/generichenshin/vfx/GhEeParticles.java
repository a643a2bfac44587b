/*
 * Registers five particle types under the "generic_henshin" namespace, all carrying
 * GhEeParticleOptions. Each type builds its codecs from its own instance, so a decoded option
 * always refers back to the type that read it. The suppliers resolve only after PARTICLES has
 * taken part in registration.
 */
package com.example.generichenshin.vfx;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GhEeParticles {
	public static final DeferredRegister<ParticleType<?>> PARTICLES =
			DeferredRegister.create(Registries.PARTICLE_TYPE, "generic_henshin");

	/**
	 * Each name gets a fresh instance from createType, so the five types are distinct objects even
	 * though their codecs behave identically.
	 */
	public static final Supplier<ParticleType<GhEeParticleOptions>> BLASTWAVE = PARTICLES.register("blastwave", GhEeParticles::createType);
	public static final Supplier<ParticleType<GhEeParticleOptions>> FIREBALL = PARTICLES.register("fireball", GhEeParticles::createType);
	public static final Supplier<ParticleType<GhEeParticleOptions>> BLANK_FIREBALL = PARTICLES.register("blank_fireball", GhEeParticles::createType);
	public static final Supplier<ParticleType<GhEeParticleOptions>> SMOKE = PARTICLES.register("smoke", GhEeParticles::createType);
	public static final Supplier<ParticleType<GhEeParticleOptions>> SPARKS = PARTICLES.register("sparks", GhEeParticles::createType);

	/**
	 * An anonymous subclass is used so that codec() and streamCodec() can pass `this`, tying each
	 * codec to this exact type.
	 */
	private static ParticleType<GhEeParticleOptions> createType() {
		return new ParticleType<>(false) {
			@Override
			public MapCodec<GhEeParticleOptions> codec() {
				return GhEeParticleOptions.codec(this);
			}

			@Override
			public StreamCodec<? super RegistryFriendlyByteBuf, GhEeParticleOptions> streamCodec() {
				return GhEeParticleOptions.streamCodec(this);
			}
		};
	}

	private GhEeParticles() {}
}
