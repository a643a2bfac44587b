/*
 * Registers AgitoSlashWaveRenderer for the Agito slash wave entity type during the renderer
 * registration event, then logs one info line. AGITO_SLASH_WAVE.get() is read inside the call, so
 * the type must exist by then.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 亚极陀剑气渲染器注册 — 在 {@link EntityRenderersEvent.RegisterRenderers} 时调用。
 */
public final class AgitoSlashWaveClientSetup {

    private AgitoSlashWaveClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                GenericHenshinMod.AGITO_SLASH_WAVE.get(),
                AgitoSlashWaveRenderer::new);
        GenericHenshinMod.LOGGER.info("AgitoSlashRender: 亚极陀剑气渲染器已注册");
    }
}
