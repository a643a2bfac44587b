/*
 * Gives the Faiz slash wave entity a renderer that draws no model of its own; the base
 * EntityRenderer only needs a texture location, which points at faiz_slash_wave.png under the
 * generic_henshin namespace.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.faiz.combat.entity.FaizSlashWaveEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * 555 斜斩红波渲染器 — 波本身由服务端粉尘粒子画出，这里不绘制模型，只提供贴图位置。
 */
public class FaizSlashWaveRenderer extends EntityRenderer<FaizSlashWaveEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/faiz_slash_wave.png");

    public FaizSlashWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(FaizSlashWaveEntity entity) {
        return TEXTURE;
    }
}
