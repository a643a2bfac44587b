/*
 * Replaces the SimpleExplosionDamageCalculator built in ExplodeEffect.applyEffectTick, choosing
 * per call between a caster-aware NoSelfExplosionDamageCalculator and the plain calculator. It
 * looks up a caster UUID stored in ExplodeCasterRegistry under the affected entity's UUID and
 * removes that entry once used, so one registration covers one explosion.
 */
package com.example.generichenshin.mixin;

import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.example.generichenshin.service.NoSelfExplosionDamageCalculator;
import com.kelco.kamenridercraft.effects.harmful.ExplodeEffect;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When a caster is registered for the affected entity, swaps the explosion's
 * {@code SimpleExplosionDamageCalculator} for a {@link NoSelfExplosionDamageCalculator}
 * so the caster is not damaged by the explosion.
 */
@Mixin(ExplodeEffect.class)
public class KrcExplodeEffectMixin {

    /**
     * A NEW redirect receives the constructor arguments followed by the target method's own
     * arguments, the ticking entity and amplifier, which is how the affected entity is known here.
     */
    @Redirect(
            method = "applyEffectTick",
            remap  = false,
            at = @At(value = "NEW",
                     target = "net/minecraft/world/level/SimpleExplosionDamageCalculator",
                     remap = false))
    private static SimpleExplosionDamageCalculator gh$noSelfExplosionCalculator(
            boolean destroyBlocks, boolean damageEntities,
            Optional<Float> knockback,
            Optional<HolderSet<Block>> immuneBlocks,
            LivingEntity entity,
            int amplifier) {
        // Any error from the registry calls is swallowed and the plain calculator is built
        // instead.
        try {
            UUID casterUuid = ExplodeCasterRegistry.get(entity.getUUID());
            if (casterUuid != null) {
                // After removal, later ticks of the effect build the plain calculator unless the
                // caster is registered again.
                ExplodeCasterRegistry.remove(entity.getUUID());
                return new NoSelfExplosionDamageCalculator(
                        destroyBlocks, damageEntities, knockback, casterUuid);
            }
        } catch (Throwable ignored) {}
        // Used when no caster is registered or the lookup threw; the original constructor
        // arguments pass through unchanged.
        return new SimpleExplosionDamageCalculator(
                destroyBlocks, damageEntities, knockback, immuneBlocks);
    }
}
