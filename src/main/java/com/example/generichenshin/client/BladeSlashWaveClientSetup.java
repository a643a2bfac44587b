/*
 * Registers BladeSlashWaveRenderer for the Blade slash wave entity type during the renderer
 * registration event, then logs one info line. BLADE_SLASH_WAVE.get() is read inside the call, so
 * the type must exist by then.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 火焰刀光渲染器注册 — 在 {@link EntityRenderersEvent.RegisterRenderers} 时调用。
 */
public final class BladeSlashWaveClientSetup {

    private BladeSlashWaveClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                GenericHenshinMod.BLADE_SLASH_WAVE.get(),
                BladeSlashWaveRenderer::new);
        GenericHenshinMod.LOGGER.info("BladeSlashWaveRender: 火焰刀光渲染器已注册");
    }
}
