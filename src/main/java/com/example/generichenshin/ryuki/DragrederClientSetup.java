/*
 * Registers the client renderer for the Dragreder entity type, drawing it as a 4×4 quad from the
 * dragreder texture.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.EntityQuadRenderer;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 无双龙渲染器注册 — 在 {@link EntityRenderersEvent.RegisterRenderers} 时调用；占位贴图 dragreder.png。
 */
public final class DragrederClientSetup {
    private DragrederClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Uses the same size and last flag as the Ryuga renderer; only the texture name differs.
        event.registerEntityRenderer(GenericHenshinMod.DRAGREDER.get(),
                ctx -> new EntityQuadRenderer<DragrederEntity>(ctx, "dragreder", 4.0F, 4.0F, true));
    }
}
