/*
 * Two client-only registration hooks for the zecter. The renderer hook builds a GeckoLib renderer
 * for each context. The item hook adds an empty extension, so the default item rendering applies.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * 甲斗 ZECTER 客户端注册：飞行实体用 GeckoLib 渲染器，模型 generic_henshin:kabuto_zecter
 * （geo/entity、animations/entity、textures/entity 下同名文件），渲染时运行其 "new" 动画控制器；
 * 道具登记客户端扩展（暂无自定义渲染，按物品模型绘制）。
 */
public final class KabutoZecterClientSetup {
    private KabutoZecterClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // DefaultedEntityGeoModel derives the geo, animation and texture paths from this one id.
        // Renaming it means renaming all three asset files.
        event.registerEntityRenderer(GenericHenshinMod.KABUTO_ZECTER_ENTITY.get(),
                ctx -> new GeoEntityRenderer<KabutoZecterEntity>(ctx, new DefaultedEntityGeoModel<>(
                        ResourceLocation.fromNamespaceAndPath("generic_henshin", "kabuto_zecter"))));
    }

    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        // The anonymous class overrides nothing, so every extension method keeps its default.
        event.registerItem(new IClientItemExtensions() { }, GenericHenshinMod.KABUTO_ZECTER_ITEM.get());
    }
}
