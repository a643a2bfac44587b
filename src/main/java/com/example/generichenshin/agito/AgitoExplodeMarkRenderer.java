/*
 * A client renderer that draws nothing for the delayed-explosion mark, so the server's particles
 * are its only visible sign. The shadow is turned off, and render leaves out the super call, so no
 * name tag is drawn either.
 */
package com.example.generichenshin.agito;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 亚基托 — 延迟爆炸标记渲染器
 *
 * <p>不绘制任何内容，AgitoExplodeMarkEntity 的视觉效果由服务端粒子提供。</p>
 */
public class AgitoExplodeMarkRenderer extends EntityRenderer<AgitoExplodeMarkEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/agito_explode_mark.png");

    /** ~1 块大小 */
    private static final float HALF = 0.5f;

    public AgitoExplodeMarkRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius stops the base renderer from drawing a shadow under the invisible entity.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(AgitoExplodeMarkEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // ── 不渲染纹理，仅保留实体用作服务端计时和数据同步 ──
    }

    /**
     * 添加一个白色、不透明、全亮度的顶点（法线 Z+）。
     */
    private static void addCorner(VertexConsumer vc, PoseStack.Pose pose,
                                  float x, float y, float z, float u, float v) {
        vc.addVertex(pose, x, y, z)
                .setColor(0xFF, 0xFF, 0xFF, 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(0f, 0f, 1f);
    }

    /**
     * Returns the texture path even though render never draws with it.
     */
    @Override
    public ResourceLocation getTextureLocation(AgitoExplodeMarkEntity entity) {
        return TEXTURE;
    }
}
