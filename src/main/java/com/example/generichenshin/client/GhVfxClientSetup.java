/*
 * Binds each explosion particle type and the generic pixel particle type to its client provider
 * during particle-provider registration. registerSpriteSet hands each provider the sprite set
 * loaded for that type. Fireball and blank fireball use the same provider class, but each gets its
 * own sprite set.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhEeParticles;
import com.example.generichenshin.vfx.GhVfxParticles;

import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class GhVfxClientSetup {
    private GhVfxClientSetup() {}

    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(GhEeParticles.BLASTWAVE.get(), GhEeBlastWaveParticle.Provider::new);
        event.registerSpriteSet(GhEeParticles.FIREBALL.get(), GhEeFireballParticle.Provider::new);
        event.registerSpriteSet(GhEeParticles.BLANK_FIREBALL.get(), GhEeFireballParticle.Provider::new);
        event.registerSpriteSet(GhEeParticles.SMOKE.get(), GhEeSmokeParticle.Provider::new);
        event.registerSpriteSet(GhEeParticles.SPARKS.get(), GhEeSparksParticle.Provider::new);

        // Uses a static factory method rather than a constructor, because the pixel variant fixes
        // non-animated sprites and a 0.35 base quad size.
        event.registerSpriteSet(GhVfxParticles.GH_PIXEL.get(), GhVfxParticle::pixelProvider);
    }
}
