/*
 * Registers the single "gh_pixel" particle type, which carries GhVfxParticleOptions. It shares
 * GhEeParticles' "generic_henshin" namespace but uses its own DeferredRegister, which must also be
 * registered before GH_PIXEL resolves.
 */
package com.example.generichenshin.vfx;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GhVfxParticles {
	public static final DeferredRegister<ParticleType<?>> PARTICLES =
			DeferredRegister.create(Registries.PARTICLE_TYPE, "generic_henshin");

	public static final Supplier<ParticleType<GhVfxParticleOptions>> GH_PIXEL = PARTICLES.register("gh_pixel", GhVfxParticles::createType);

	/**
	 * An anonymous subclass lets both codecs receive this instance, so every decoded option refers
	 * back to the registered type.
	 */
	private static ParticleType<GhVfxParticleOptions> createType() {
		return new ParticleType<>(false) {
			@Override
			public MapCodec<GhVfxParticleOptions> codec() {
				return GhVfxParticleOptions.createCodec(this);
			}

			@Override
			public StreamCodec<? super RegistryFriendlyByteBuf, GhVfxParticleOptions> streamCodec() {
				return GhVfxParticleOptions.createPacketCodec(this);
			}
		};
	}

	private GhVfxParticles() {}
}
