/*
 * A client particle for the Faiz slash and stab effects. The Provider builds one per spawn with
 * the sprite set, and the particle takes its colour from its own type. Each tick it steps its
 * sprite frame by age and lowers alpha in step until it removes itself. It does not move and is
 * lit at full brightness.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.faiz.combat.FaizCombatParticles;
import com.example.generichenshin.faiz.combat.FaizSlashParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleType;

/**
 * Faiz slash / stab flash: a still, full-bright quad of the options' scale that plays its sprite
 * set over {@link #LIFETIME} ticks and fades out. Top types use COLOR_TOP, bottom types COLOR_BOT.
 */
public class FaizSlashParticle extends TextureSheetParticle {
    private static final int LIFETIME = 8;
    private final SpriteSet sprites;
    private final float startAlpha;

    protected FaizSlashParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites,
                                FaizSlashParticleOptions options) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.lifetime = LIFETIME;
        this.quadSize = options.scale();
        this.hasPhysics = false;
        this.setParticleSpeed(0.0D, 0.0D, 0.0D);
        // The colour constants are packed ARGB longs; the three types listed in isTop take the top
        // colour and every other type takes the bottom one.
        long argb = isTop(options.getType()) ? FaizCombatParticles.COLOR_TOP : FaizCombatParticles.COLOR_BOT;
        // Each channel is shifted down and masked to 0–255, then scaled to 0–1; a channel byte of
        // 0xFF gives 1.0.
        this.setColor((argb >> 16 & 0xFF) / 255.0F, (argb >> 8 & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F);
        // The top byte of the ARGB value becomes the starting opacity that tick() fades from.
        this.startAlpha = (argb >> 24 & 0xFF) / 255.0F;
        this.setAlpha(startAlpha);
        this.setSpriteFromAge(sprites);
    }

    private static boolean isTop(ParticleType<?> type) {
        return type == FaizCombatParticles.FAIZ_SLASH_TOP.get() || type == FaizCombatParticles.FAIZ_STAB_TOP.get()
                || type == FaizCombatParticles.FAIZ_SLASH180_TOP.get();
    }

    @Override
    public void tick() {
        // The previous position is set to the current one so interpolation between ticks shows no
        // drift.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // age is tested before it grows: ages 1 to 8 are shown, alpha reaches 0 at age 8, and the
        // next tick removes the particle.
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            this.setSpriteFromAge(sprites);
            // A linear fade: with lifetime 8, age 4 gives half the starting alpha and age 8 gives
            // 0.
            this.setAlpha(startAlpha * (1.0F - (float) this.age / this.lifetime));
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Full block and sky light, so the flash ignores the light level at its position.
        return 0xF000F0;
    }

    public static class Provider implements ParticleProvider<FaizSlashParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(FaizSlashParticleOptions options, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            // Spawn speeds are ignored; the flash stays where it appears.
            return new FaizSlashParticle(level, x, y, z, this.sprites, options);
        }
    }
}
