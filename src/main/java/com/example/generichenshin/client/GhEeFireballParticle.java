/*
 * Stationary translucent fireball particle at full brightness, whose size and lifetime grow with
 * the scale carried in GhEeParticleOptions. Each tick it applies the inherited gravity, moves, and
 * advances its sprite frame by age. From 65% of its lifetime onward it spawns one sparks particle
 * per tick at its own position, passing on its own scale.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhEeParticleOptions;
import com.example.generichenshin.vfx.GhEeParticles;
import com.example.generichenshin.vfx.GhExplosionManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * Used for both the fireball and blank_fireball particle types.
 */
public class GhEeFireballParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float scale;

    protected GhEeFireballParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float scale) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.scale = scale;
        this.quadSize = scale * 1.25F;
        // For example, scale 4 gives quadSize 5 and a lifetime of (9 + 5/5) * EXPLOSION_DURATION =
        // 10 * EXPLOSION_DURATION ticks. Math.max keeps at least one tick when that product
        // truncates to zero.
        this.lifetime = Math.max(1, (int)((9 + this.quadSize / 5.0F) * GhExplosionManager.EXPLOSION_DURATION));
        this.alpha = 1.0F;
        // The provider ignores its speed arguments, so every fireball starts at rest.
        this.setParticleSpeed(0.0D, 0.0D, 0.0D);
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            // gravity is not set in this class, so the inherited value applies.
            this.yd -= gravity;
            this.move(this.xd, this.yd, this.zd);
            // Emit sparks during the last part of the lifetime
            if (this.age >= (lifetime * 0.65)) {
                Minecraft.getInstance().particleEngine.createParticle(
                        new GhEeParticleOptions(GhEeParticles.SPARKS.get(), scale),
                        x, y, z, 0, 0, 0);
            }
            this.setSpriteFromAge(sprites);
        }
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Same packed full-bright value as 0xF000F0.
        return 15728880;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<GhEeParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(GhEeParticleOptions options, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new GhEeFireballParticle(level, x, y, z, this.sprites, options.scale());
        }
    }
}
