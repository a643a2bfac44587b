/*
 * Binds the Darkwing entity type to the shared EntityQuadRenderer with the "darkwing" texture
 * name.
 */
package com.example.generichenshin.knight;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.EntityQuadRenderer;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 黑暗翼渲染器注册 — 在 {@link EntityRenderersEvent.RegisterRenderers} 时调用；占位贴图 darkwing.png。
 */
public final class DarkwingClientSetup {
    private DarkwingClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The factory runs once per renderer context, not here, so no renderer is created at
        // registration time.
        event.registerEntityRenderer(GenericHenshinMod.DARKWING.get(),
                ctx -> new EntityQuadRenderer<DarkwingEntity>(ctx, "darkwing", 1.0F, 1.0F, true));
    }
}
