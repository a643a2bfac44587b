/*
 * Registers the deep red drill renderer as a plain EntityQuadRenderer with the deep_red_drill
 * texture name and a 0.6 by 0.6 quad; unlike the Decade card renderer, it overrides nothing.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.EntityQuadRenderer;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 深红电钻渲染器注册 — 在 {@link EntityRenderersEvent.RegisterRenderers} 时调用；占位贴图 deep_red_drill.png。
 */
public final class DeepRedDrillClientSetup {
    private DeepRedDrillClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GenericHenshinMod.DEEP_RED_DRILL.get(),
                ctx -> new EntityQuadRenderer<DeepRedDrillEntity>(ctx, "deep_red_drill", 0.6F, 0.6F, true));
    }
}
