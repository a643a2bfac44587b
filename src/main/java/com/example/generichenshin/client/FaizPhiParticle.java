/*
 * Client-side particle that plays a sprite animation at a fixed spot for 60 ticks, opaque and at
 * full brightness. Its colour and size come from HenshinConfig each time the provider creates one.
 * The provider turns the 0–255 colour channels into 0–1 floats, multiplies the configured size by
 * 0.22 to get the quad size, and hands each particle the shared SpriteSet. The particle then picks
 * its frame from its age on every tick. The speed arguments are ignored and tick never calls move,
 * so the particle stays where it spawned.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class FaizPhiParticle extends TextureSheetParticle {

    private final SpriteSet spriteProvider;

    protected FaizPhiParticle(ClientLevel level, double x, double y, double z, Vector3f color,
                              float quadSize, SpriteSet spriteProvider) {
        super(level, x, y, z);
        this.spriteProvider = spriteProvider;
        // setSpriteFromAge spreads the frames across this lifetime, so changing 60 stretches or
        // squeezes the animation.
        this.lifetime = 60;
        this.quadSize = quadSize;
        this.setColor(color.x, color.y, color.z);
        this.hasPhysics = false;
        this.setSpriteFromAge(spriteProvider);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // The check sees age before the increment, so with a lifetime of 60 the particle is
        // removed on the 61st tick call.
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            this.setSpriteFromAge(this.spriteProvider);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Packs block light 15 and sky light 15 into one int, so surrounding world light never
        // darkens the particle.
        return 0xF000F0; // full bright
    }

    /**
     * Shared by every provider instance, and compareAndSet lets only the first caller flip it. The
     * diagnostic line is therefore logged once per class load, even if creations race.
     */
    private static final AtomicBoolean PHI_DIAG_LOGGED = new AtomicBoolean(false);

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet spriteProvider;

        public Provider(SpriteSet spriteProvider) {
            this.spriteProvider = spriteProvider;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            if (PHI_DIAG_LOGGED.compareAndSet(false, true)) {
                GenericHenshinMod.LOGGER.info(
                        "FaizDiag: client phi particle created at ({},{},{})",
                        String.format("%.2f", x), String.format("%.2f", y), String.format("%.2f", z));
            }
            // Each channel is divided by 255 with no clamping. For example, 255 gives 1.0 and 128
            // gives about 0.502.
            float cr = HenshinConfig.getFaizSymbolColorRed() / 255.0f;
            float cg = HenshinConfig.getFaizSymbolColorGreen() / 255.0f;
            float cb = HenshinConfig.getFaizSymbolColorBlue() / 255.0f;
            Vector3f color = new Vector3f(cr, cg, cb);
            // For example, a configured size of 1.0 gives a quad size of 0.22.
            float particleQuadSize = (float)(HenshinConfig.getFaizSymbolParticleSize() * 0.22);
            return new FaizPhiParticle(level, x, y, z, color, particleQuadSize, this.spriteProvider);
        }
    }
}
