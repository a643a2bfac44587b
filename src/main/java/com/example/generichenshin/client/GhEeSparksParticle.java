/*
 * Short-lived spark particle at full brightness, spawned by the fireball particle each tick near
 * the end of the fireball's life. Its size, lifetime and opacity scale the GhExplosionManager
 * constants by the scale in the options. It starts at rest, then each tick applies the inherited
 * gravity, moves, and advances its sprite frame by age until removed.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhEeParticleOptions;
import com.example.generichenshin.vfx.GhExplosionManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

public class GhEeSparksParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected GhEeSparksParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float scale) {
        super(level, x, y, z);
        this.sprites = sprites;
        // The incoming scale is enlarged by 1.25 before both size and lifetime use it. For
        // example, scale 4 becomes 5, giving a lifetime of (5 + 1) * EXPLOSION_DURATION ticks.
        scale *= 1.25f;
        this.quadSize = (float)(GhExplosionManager.SPARK_SIZE * scale * 0.25);
        this.lifetime = Math.max(1, (int)((5 + scale / 5.0F) * GhExplosionManager.EXPLOSION_DURATION));
        this.setParticleSpeed(0.0D, 0.0D, 0.0D);
        this.alpha = GhExplosionManager.SPARK_OPACITY;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // The comparison uses the age before the increment, so removal happens on the tick call
        // after age reaches the lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            this.yd -= gravity;
            this.move(this.xd, this.yd, this.zd);
            this.setSpriteFromAge(sprites);
        }
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Same packed full-bright value the fireball particle uses.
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
            return new GhEeSparksParticle(level, x, y, z, this.sprites, options.scale());
        }
    }
}
