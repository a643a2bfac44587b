/*
 * Hooks the Kuuga chest mark's client-side pieces into NeoForge registration events. One method
 * binds the mark entity type to its renderer, and the other binds the gold spark particle type to
 * the provider that builds its particles from a sprite set. Each method must be handed its
 * matching event.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class KuugaClientSetup {

    private KuugaClientSetup() {}

    /**
     * 注册 Kuuga 专属渲染器：胸口爆炸标记
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer factory is passed as a constructor reference, so the event builds one
        // renderer from its context.
        event.registerEntityRenderer(
            GenericHenshinMod.KUUGA_EXPLODE_MARK.get(),
            KuugaExplodeMarkRenderer::new
        );
    }

    /**
     * 注册 Kuuga 专属粒子精灵提供者
     */
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // The provider gets the sprite set loaded for this particle type and passes it to each
        // particle it creates.
        event.registerSpriteSet(KuugaParticles.GOLD_ELECTRIC_SPARK.get(),
            KuugaGoldSparkParticles.Provider::new);
    }
}
