/*
 * Gives the blade slash wave entity a renderer that draws no model of its own; the base
 * EntityRenderer only needs a texture location, which points at blade_slash_wave.png under the
 * generic_henshin namespace.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.blade.combat.entity.BladeSlashWaveEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * 剑刀光渲染器 — 波本身由服务端粉尘粒子画出，这里不绘制模型，只提供贴图位置。
 */
public class BladeSlashWaveRenderer extends EntityRenderer<BladeSlashWaveEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/blade_slash_wave.png");

    public BladeSlashWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(BladeSlashWaveEntity entity) {
        return TEXTURE;
    }
}
