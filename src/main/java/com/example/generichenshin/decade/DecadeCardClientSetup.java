/*
 * Registers the client renderer for Decade card entities as an anonymous EntityQuadRenderer
 * subclass that changes only the alpha each card is drawn with.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.EntityQuadRenderer;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 帝骑卡片渲染器注册：2.5×3.5 的卡面按实体 yaw/pitch 朝向，碎卡后变淡；占位贴图 decade_card.png。
 */
public final class DecadeCardClientSetup {
    private DecadeCardClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GenericHenshinMod.DECADE_CARD.get(),
                ctx -> new EntityQuadRenderer<DecadeCardEntity>(ctx, "decade_card", 2.5F, 3.5F, false) {
                    @Override
                    protected int alpha(DecadeCardEntity card) {
                        // Reads the synced broken flag on every draw, so a card drops from 200 to
                        // 80 for its fade ticks on each client.
                        return card.isBroken() ? 80 : 200;
                    }
                });
    }
}
