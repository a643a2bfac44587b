/*
 * Binds the blade henshin effect entity type to the shared quad renderer, drawing
 * blade_henshin_effect as a 1.2 by 2.2 block quad turned by the entity's own yaw and pitch rather
 * than toward the camera.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.EntityQuadRenderer;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 剑变身卡牌光门渲染器注册 — 在 {@link EntityRenderersEvent.RegisterRenderers} 时调用；占位贴图 blade_henshin_effect.png。
 */
public final class BladeHenshinClientSetup {
    private BladeHenshinClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GenericHenshinMod.BLADE_HENSHIN_EFFECT.get(),
                ctx -> new EntityQuadRenderer<BladeHenshinEffectEntity>(ctx, "blade_henshin_effect", 1.2F, 2.2F, false));
    }
}
