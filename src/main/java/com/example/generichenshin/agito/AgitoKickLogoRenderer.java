/*
 * Draws the kick logo as one flat textured square, 3 blocks wide, lying just above the ground. It
 * is translucent white, full-bright and lit as if facing up. Up to SHRINK_START it is drawn at
 * full size. After that, each tick shrinks it on X and Z and turns it further around Y, until it
 * is too small to draw.
 */
package com.example.generichenshin.agito;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 亚基托 — 骑士踢法阵渲染器
 *
 * <p>纯水平法阵：Y+0.05 法线朝上，仅绕 Y 轴旋转缩小消失。</p>
 */
public class AgitoKickLogoRenderer extends EntityRenderer<AgitoKickLogoEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/agito_kick_logo.png");
    /**
     * The small lift keeps the quad from z-fighting with the block surface below.
     */
    private static final float Y_OFFSET = 0.05f;
    /**
     * 122 out of 255 is roughly 48% opacity.
     */
    private static final int LOGO_ALPHA = 122;

    public AgitoKickLogoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(AgitoKickLogoEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Uses the client's tickCount without partialTick, so scale and spin change in whole-tick
        // steps.
        float ticks = entity.tickCount;

        // ── 计算缩放 + 旋转（视觉变化从 SHRINK_START +1 tick = 35 开始）──
        float scale = 1.0f;
        float spin = 0f;
        if (ticks >= AgitoKickLogoEntity.SHRINK_START) {
            int shrinkDuration = 9; // = MAX_LIFE - SHRINK_START
            // Example: at tick 34, elapsed is 0, scale 1 and spin 0. At 38, scale is 1 - 4/9 ≈
            // 0.556 and spin 160°. At 43, scale is 0. The min clamp stops scale going negative if
            // the client ticks on before the removal arrives.
            int shrinkElapsed = Math.min(entity.tickCount, AgitoKickLogoEntity.MAX_LIFE)
                    - AgitoKickLogoEntity.SHRINK_START;
            scale = 1.0f - (shrinkElapsed / (float) shrinkDuration);
            // 匀速旋转：第 35 tick 起每 tick 旋转 40°，恰好覆盖完缩小全过程
            float spinSpeed = 360.0f / shrinkDuration; // = 40°/tick
            spin = shrinkElapsed * spinSpeed;
        }
        // Returning before pushPose keeps the pose stack balanced, and skips the name tag too.
        if (scale <= 0.001f) return;

        poseStack.pushPose();
        // ── 水平定位（Y+0.05）──
        poseStack.translate(0, Y_OFFSET, 0);
        // ── Y 轴缩小消失旋转（仅绕 Y，法线始终朝上）──
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot() + spin));
        // Y is left at 1 so the quad stays flat while it shrinks.
        poseStack.scale(scale, 1.0f, scale);

        // A translucent render type is needed for LOGO_ALPHA to blend.
        var vc = buffer.getBuffer(RenderType.entityTranslucent(TEXTURE));
        var pose = poseStack.last();

        // ── 水平平面（法线 Y+）──
        float r = AgitoKickLogoEntity.LOGO_HALF;
        // The four corners go around the square in order, with UVs 0 to 1 mapping the whole
        // texture once.
        addCorner(vc, pose, -r, 0, -r, 0, 0);
        addCorner(vc, pose,  r, 0, -r, 1, 0);
        addCorner(vc, pose,  r, 0,  r, 1, 1);
        addCorner(vc, pose, -r, 0,  r, 0, 1);

        poseStack.popPose();
        // The base call handles the name tag after the logo's own transform has been popped.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * 添加一个白色、半透明（LOGO_ALPHA）、全亮度的顶点。
     */
    private static void addCorner(VertexConsumer vc, PoseStack.Pose pose,
                                  float x, float y, float z, float u, float v) {
        // 15728880 is the packed full-bright light value, so the logo ignores world lighting.
        vc.addVertex(pose, x, y, z)
                .setColor(0xFF, 0xFF, 0xFF, LOGO_ALPHA)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(0f, 1f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(AgitoKickLogoEntity entity) {
        return TEXTURE;
    }
}
