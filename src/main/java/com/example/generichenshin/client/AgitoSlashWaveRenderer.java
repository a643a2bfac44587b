/*
 * Client renderer for the Agito slash wave. It adds no model of its own and returns one fixed
 * texture path in the generic_henshin namespace for every entity, whatever that entity's state.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.agito.combat.entity.AgitoSlashWaveEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * 亚极陀剑气渲染器 — 不绘制模型，只提供贴图位置。
 */
public class AgitoSlashWaveRenderer extends EntityRenderer<AgitoSlashWaveEntity> {

    public AgitoSlashWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(AgitoSlashWaveEntity entity) {
        // A new ResourceLocation is built on each call.
        return ResourceLocation.fromNamespaceAndPath(
                "generic_henshin",
                "textures/entity/agito_slash_wave.png");
    }
}
