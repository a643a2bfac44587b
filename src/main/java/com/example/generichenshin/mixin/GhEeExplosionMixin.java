/*
 * Intercepts each Level.addParticle call made inside Explosion.finalizeExplosion and, on the
 * client, swaps it for the mod's explosion effect from GhExplosionManager, passing the explosion
 * radius and whether the burst position is in water. The shadowed radius and particle fields are
 * read from the Explosion instance being finalized. Any call that fails the checks falls through
 * to the original addParticle with its arguments unchanged, so server-side and gust-style
 * explosions behave as in vanilla.
 */
package com.example.generichenshin.mixin;

import com.example.generichenshin.vfx.GhExplosionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the client-side explosion particle burst with the mod's own explosion visuals.
 * Explosions that use the gust emitter particles for both sizes keep their vanilla particles.
 */
@Mixin(value = Explosion.class, remap = false)
public abstract class GhEeExplosionMixin {
    @Shadow
    @Final
    private float radius;

    @Shadow
    @Final
    private ParticleOptions smallExplosionParticles;

    @Shadow
    @Final
    private ParticleOptions largeExplosionParticles;

    @Redirect(
            method = "finalizeExplosion",
            remap = false,
            at = @At(
                    value = "INVOKE",
                    remap = false,
                    target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
            )
    )
    private void gh$replaceExplosionParticles(Level level, ParticleOptions options,
                                              double x, double y, double z,
                                              double xSpeed, double ySpeed, double zSpeed) {
        // Three conditions must all hold: a client level, a radius above zero, and not both
        // particle fields being the gust emitters; an explosion set up with GUST_EMITTER_SMALL and
        // GUST_EMITTER_LARGE keeps its vanilla particle.
        if (level.isClientSide()
                && !(radius <= 0.0F)
                && (ParticleTypes.GUST_EMITTER_SMALL != this.smallExplosionParticles
                || ParticleTypes.GUST_EMITTER_LARGE != this.largeExplosionParticles)) {
            // BlockPos.containing floors each coordinate, so a burst at (1.7, 64.2, -0.3) tests
            // the fluid in block (1, 64, -1).
            boolean waterFlag = level.getFluidState(BlockPos.containing(x, y, z))
                    .is(FluidTags.WATER);
            GhExplosionManager.spawnEeParticles(level, x, y, z, radius, waterFlag);
            // Returning skips the vanilla particle, so the mod effect is the only visual for this
            // call.
            return;
        }
        // Reached on the server, for a zero or negative radius, or for gust explosions.
        level.addParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }
}
