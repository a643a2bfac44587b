/*
 * Registers the Dragreder entity renderer during the client renderer-registration event, pairing
 * the entity type with a new renderer for it.
 */
package com.example.generichenshin.ryuga;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/***
 * 通过 {@code EntityRenderersEvent.RegisterRenderers} 注册 Dragreder 实体渲染器。
 */
public final class RyugaDragrederClientSetup {
    private RyugaDragrederClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The entity type supplier is read when the event fires, which is after registry setup.
        event.registerEntityRenderer(
                GenericHenshinMod.RYUGA_DRAGREDER.get(),
                RyugaDragrederRenderer::new);
        GenericHenshinMod.LOGGER.info(
                "DragrederRender: 渲染器已通过 RegisterRenderers 事件注册");
    }
}
