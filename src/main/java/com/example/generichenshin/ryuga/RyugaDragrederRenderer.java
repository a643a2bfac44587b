/*
 * Draws the Ryuga dragon as a 4×4 quad textured from ryuga_dragreder, through the shared quad
 * renderer.
 */
package com.example.generichenshin.ryuga;

import com.example.generichenshin.client.EntityQuadRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * 龙牙黑龙渲染器：4×4 朝向镜头的占位贴图 ryuga_dragreder.png。
 */
public class RyugaDragrederRenderer extends EntityQuadRenderer<RyugaDragrederEntity> {
    public RyugaDragrederRenderer(EntityRendererProvider.Context context) {
        super(context, "ryuga_dragreder", 4.0F, 4.0F, true);
    }
}
