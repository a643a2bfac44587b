/*
 * A client particle for an explosion blast wave, created by its Provider from the options' scale.
 * Each tick it grows its quad and lowers its alpha in proportion to age over lifetime, and it
 * removes itself once age has reached lifetime.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhEeParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * Explosion blast wave: a still, full-bright quad that grows from nothing to 2.5 × scale over its
 * life while fading out. Scale 4 gives a 10-block wave living 10 ticks.
 */
public class GhEeBlastWaveParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float maxSize;

    protected GhEeBlastWaveParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float scale) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.maxSize = scale * 2.5F;
        this.quadSize = 0.0F;
        // Lifetime is 8 plus half the scale, truncated: scale 4 gives 10 ticks and scale 3 gives 9
        // (9.5 cut down). The max keeps it at least 1 for scales below -14.
        this.lifetime = Math.max(1, (int) (8 + scale / 2.0F));
        this.alpha = 1.0F;
        this.setParticleSpeed(0.0D, 0.0D, 0.0D);
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Size reaches its maximum and alpha reaches 0 at age == lifetime; the next tick removes
        // the particle.
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            // Progress runs from 1/lifetime up to 1; for scale 4 (lifetime 10, maximum size 10),
            // age 5 gives a quad size of 5 and alpha 0.5.
            float progress = (float) this.age / this.lifetime;
            this.quadSize = maxSize * progress;
            this.setAlpha(1.0F - progress);
            this.setSpriteFromAge(sprites);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // 15728880 equals 0xF000F0, full block and sky light, so the wave stays bright in the
        // dark.
        return 15728880;
    }

    public static class Provider implements ParticleProvider<GhEeParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(GhEeParticleOptions options, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new GhEeBlastWaveParticle(level, x, y, z, this.sprites, options.scale());
        }
    }
}
