package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.EntityQuadRenderer;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * 甲斗 ZECTER 客户端注册：飞行实体用 0.8 格朝向镜头的占位贴图 kabuto_zecter.png；
 * 道具登记客户端扩展（暂无自定义渲染，按物品模型绘制）。
 */
public final class KabutoZecterClientSetup {
    private KabutoZecterClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GenericHenshinMod.KABUTO_ZECTER_ENTITY.get(),
                ctx -> new EntityQuadRenderer<KabutoZecterEntity>(ctx, "kabuto_zecter", 0.8F, 0.8F, true));
    }

    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() { }, GenericHenshinMod.KABUTO_ZECTER_ITEM.get());
    }
}
