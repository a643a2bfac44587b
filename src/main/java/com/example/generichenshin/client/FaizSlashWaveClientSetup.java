/*
 * Binds the FAIZ_SLASH_WAVE entity type to the FaizSlashWaveRenderer constructor during the
 * client's renderer-registration event, then logs that the binding was made.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class FaizSlashWaveClientSetup {

    private FaizSlashWaveClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GenericHenshinMod.FAIZ_SLASH_WAVE.get(),
                FaizSlashWaveRenderer::new);
        GenericHenshinMod.LOGGER.info("FaizSlashWaveRender: 斜斩红波渲染器已注册");
    }
}
