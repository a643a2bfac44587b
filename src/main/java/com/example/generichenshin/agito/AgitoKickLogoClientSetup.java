/*
 * Links each of the three Agito entity types to its renderer constructor. It must be called from
 * the client renderer-registration event, before any of these entities are drawn.
 */
package com.example.generichenshin.agito;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 亚基托 — 骑士踢法阵/闪耀白法阵/头顶盘 实体渲染器注册（客户端）
 */
public final class AgitoKickLogoClientSetup {

    private AgitoKickLogoClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer is created per registration through its constructor reference.
        event.registerEntityRenderer(GenericHenshinMod.AGITO_KICK_LOGO.get(), AgitoKickLogoRenderer::new);
        event.registerEntityRenderer(GenericHenshinMod.AGITO_SHINING_LOGO.get(), AgitoShiningLogoRenderer::new);
        event.registerEntityRenderer(GenericHenshinMod.AGITO_EXPLODE_MARK.get(), AgitoExplodeMarkRenderer::new);
        GenericHenshinMod.LOGGER.info("Agito: 骑士踢法阵/闪耀白法阵/头顶盘实体渲染器已注册");
    }
}
