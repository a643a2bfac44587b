/*
 * A gold-tinted client particle that slows quickly and grows brighter as it ages. The constructor
 * fixes the lifetime, friction, size, colour and sprite. getLightColor raises the block-light part
 * of the packed light in step with age, and the nested Provider is what the client registers to
 * create these particles from a sprite set.
 */
package com.example.generichenshin.kuuga;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * Kuuga 专属金色电火花粒子
 * - 金色
 * - 生命周期 20 tick
 * - 随年龄逐渐变亮
 */
public class KuugaGoldSparkParticles extends TextureSheetParticle {

    protected KuugaGoldSparkParticles(ClientLevel level,
                                       double x, double y, double z,
                                       SpriteSet spriteSet,
                                       double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        // Velocity is multiplied by 0.8 each tick, so a spark keeps about 1% of its speed after 20
        // ticks.
        this.friction = 0.8f;
        this.lifetime = 20;
        // The sprite is picked once, from the age at creation.
        this.setSpriteFromAge(spriteSet);
        this.scale(0.5f);

        this.rCol = 1.0f;
        this.gCol = 0.85f;
        this.bCol = 0.15f;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public int getLightColor(float partialTicks) {
        // The age ratio includes partialTicks for smooth brightening between ticks and is clamped
        // to the range 0 to 1.
        float ageRatio = Mth.clamp((this.age + partialTicks) / this.lifetime, 0.0f, 1.0f);
        int baseLight = super.getLightColor(partialTicks);
        // Packed light holds block light in the low byte and sky light in bits 16 to 23, with each
        // level scaled by 16.
        int blockLight = baseLight & 0xFF;
        int skyLight = (baseLight >> 16) & 0xFF;
        // At most 240 is added. For example, halfway through life (ratio 0.5) in darkness, 120 is
        // added, which is level 7.5; the value is then capped at 240, full block light.
        blockLight = blockLight + (int)(ageRatio * 15 * 16);
        if (blockLight > 240) blockLight = 240;
        return blockLight | (skyLight << 16);
    }

    /**
     * The provider holds the registered sprite set and gives it to each new particle.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                        double x, double y, double z,
                                        double xSpeed, double ySpeed, double zSpeed) {
            return new KuugaGoldSparkParticles(level, x, y, z, spriteSet, xSpeed, ySpeed, zSpeed);
        }
    }
}
