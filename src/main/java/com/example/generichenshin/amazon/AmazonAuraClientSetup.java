/*
 * Client-side hookup that binds the registered aura entity type to its camera-facing renderer
 * during the renderer-registration event, then logs once that the binding is done.
 */
package com.example.generichenshin.amazon;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * <p>Amazon 气焰实体渲染器的客户端注册。</p>
 */
public final class AmazonAuraClientSetup {

    private AmazonAuraClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GenericHenshinMod.AMAZON_AURA.get(), ctx -> new AmazonAuraRenderer(ctx));
        GenericHenshinMod.LOGGER.info("Amazon: 红色气焰实体渲染器已注册");
    }
}
