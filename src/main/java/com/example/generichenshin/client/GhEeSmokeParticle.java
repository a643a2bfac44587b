/*
 * Explosion smoke particle that keeps the velocity given by the spawner for its first ticks. At
 * age 12 it switches to a slow, straight upward drift for the rest of a randomised lifetime.
 * Physics is enabled, so move stops it against blocks. Its light is forced to full brightness
 * early on, briefly boosted after that, and then follows world lighting.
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
import net.minecraft.util.Mth;

public class GhEeSmokeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected GhEeSmokeParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float scale,
                                double xd, double yd, double zd) {
        super(level, x, y, z);
        this.friction = 0.6F;
        this.sprites = sprites;
        this.quadSize = scale * 0.25F;
        // nextInt(35) + 1 yields 1–35 and nextInt(3, 22) yields 3–21. For example, scale 2 with
        // rolls of 10 and 5 gives (11 + 10) * EXPLOSION_DURATION ticks. Math.max keeps at least
        // one tick.
        this.lifetime = Math.max(1, (int)((random.nextInt(35) + 1 + scale * random.nextInt(3, 22)) * GhExplosionManager.EXPLOSION_DURATION));
        this.alpha = 1.0F;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.gravity = 3.0E-6F;
        this.hasPhysics = true;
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
            this.setSpriteFromAge(sprites);
            // After the initial burst, drift slowly upward
            if (age == 12) {
                this.xd = 0.0;
                this.yd = 0.05;
                this.zd = 0.0;
            }
            this.move(this.xd, this.yd, this.zd);
        }
    }

    @Override
    public net.minecraft.client.particle.ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        int light = super.getLightColor(partialTick);
        // For example, with a lifetime of 100, ages 0–12 are full bright. Ages 13–17 get world
        // light plus age + 30, capped at full bright. After that, plain world light applies.
        if (age <= lifetime * 0.12) {
            light = 15728880;
        } else if (age <= lifetime * 0.17) {
            // The lower clamp bound is the world light itself, so this boost can only brighten,
            // never darken.
            light = Mth.clamp(light + age + 30, light, 15728880);
        }
        return light;
    }

    public static class Provider implements ParticleProvider<GhEeParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(GhEeParticleOptions options, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new GhEeSmokeParticle(level, x, y, z, this.sprites, options.scale(), xSpeed, ySpeed, zSpeed);
        }
    }
}
