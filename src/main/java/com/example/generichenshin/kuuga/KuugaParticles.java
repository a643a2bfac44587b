/*
 * Registers a single particle type, gold_electric_spark, in the generic_henshin namespace through
 * a deferred register. GOLD_ELECTRIC_SPARK supplies the registered type that the kick controller
 * emits around the belt and feet.
 */
package com.example.generichenshin.kuuga;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class KuugaParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "generic_henshin");

    public static final Supplier<SimpleParticleType> GOLD_ELECTRIC_SPARK =
            PARTICLES.register("gold_electric_spark", () -> new SimpleParticleType(false));

    private KuugaParticles() {}
}
