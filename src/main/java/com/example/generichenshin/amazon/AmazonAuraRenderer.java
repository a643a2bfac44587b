/*
 * Client renderer that draws the aura as one camera-facing quad. On each frame it hides the quad
 * from the owner in first person and fades alpha in and out from the entity's client tick count.
 * It also picks one cell of a 2×2 texture atlas by time and chooses the texture from the synced
 * color number.
 */
package com.example.generichenshin.amazon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * <p>Amazon 气焰实体渲染器：绘制一张朝向相机的面片，按气焰颜色选择纹理，
 * 纹理为 2×2 帧图集，通过 UV 循环播放。</p>
 *
 * <p>面片尺寸：宽 2.9 格 × 高 3.5 格。owner 自己在第一人称视角下不渲染。</p>
 */
public class AmazonAuraRenderer extends EntityRenderer<AmazonAuraEntity> {

    private static final ResourceLocation TEXTURE_RED = ResourceLocation.fromNamespaceAndPath(
            "generic_henshin", "textures/entity/amazon_aura.png");
    private static final ResourceLocation TEXTURE_GREEN = ResourceLocation.fromNamespaceAndPath(
            "generic_henshin", "textures/entity/amazon_aura_green.png");
    private static final ResourceLocation TEXTURE_PURPLE = ResourceLocation.fromNamespaceAndPath(
            "generic_henshin", "textures/entity/amazon_aura_purple.png");

    /** 面片半宽（总宽 2.9 格）。 */
    private static final float HALF_W = 1.45F;
    /** 面片半高（总高 3.5 格）。 */
    private static final float HALF_H = 1.75F;
    /** 面片中心向上偏移量。 */
    private static final float CENTER_OFFSET = 0.85F;

    /** 存活总 ticks（与 AmazonAuraEntity.MAX_LIFE 同步）。 */
    private static final int MAX_LIFE = 60;
    /** 入场淡入 ticks。 */
    private static final int FADE_IN_TICKS = 4;
    /** 退场淡出 ticks。 */
    private static final int FADE_OUT_TICKS = 10;
    /** 基准 alpha。 */
    private static final float BASE_ALPHA = 0.9f;

    public AmazonAuraRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(AmazonAuraEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        Entity cameraEntity = mc.getCameraEntity();
        // Hides the effect only when the viewer is the owner in first person, where the quad would
        // cover the screen; third-person views and other players still see it.
        if (mc.options.getCameraType() == CameraType.FIRST_PERSON
                && cameraEntity != null
                && entity.getOwnerUUID() != null
                && cameraEntity.getUUID().equals(entity.getOwnerUUID())) {
            return;
        }

        // 入场淡入/退场淡出，基于 tick 计算。
        float alpha = BASE_ALPHA;
        // Worked values: tick 2 gives 0.9 × 2/4 = 0.45, ticks 4 to 50 keep 0.9, and tick 55 gives
        // 0.9 × 5/10 = 0.45. Tick 0 and tick 60 or later give zero or less and return early below.
        int t = entity.tickCount;
        if (t < FADE_IN_TICKS) {
            alpha *= (t) / (float) FADE_IN_TICKS;
        } else if (t > MAX_LIFE - FADE_OUT_TICKS) {
            alpha *= (MAX_LIFE - t) / (float) FADE_OUT_TICKS;
        }
        if (alpha <= 0.001f) return;

        // 帧循环：每 2 tick 切换一帧，纹理为 2×2 帧图集。
        int frame = (entity.tickCount / 2) % 4;
        float u0 = (frame % 2) * 0.5f;
        float u1 = u0 + 0.5f;
        float v0 = (frame / 2) * 0.5f;
        float v1 = v0 + 0.5f;

        poseStack.pushPose();
        // Rotating by the camera turns the quad's local XY plane toward the viewer. The lift comes
        // after the rotation, so it runs along the camera's up axis rather than world up.
        poseStack.mulPose(mc.gameRenderer.getMainCamera().rotation());
        poseStack.translate(0.0, CENTER_OFFSET, 0.0);

        // Any color number other than 1 or 2 falls back to red, the same mapping as
        // getTextureLocation.
        ResourceLocation texture = switch (entity.getColor()) {
            case 1 -> TEXTURE_GREEN;
            case 2 -> TEXTURE_PURPLE;
            default -> TEXTURE_RED;
        };
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityTranslucent(texture));
        PoseStack.Pose pose = poseStack.last();
        // Vertices go counter-clockwise from bottom-left, and v1 sits on the bottom edge because
        // texture v grows downward. Full-bright light ignores packedLight, so the aura stays
        // bright in darkness.
        vc.addVertex(pose, -HALF_W, -HALF_H, 0.0f).setColor(255, 255, 255, (int) (alpha * 255)).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0, 0, 1);
        vc.addVertex(pose,  HALF_W, -HALF_H, 0.0f).setColor(255, 255, 255, (int) (alpha * 255)).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0, 0, 1);
        vc.addVertex(pose,  HALF_W,  HALF_H, 0.0f).setColor(255, 255, 255, (int) (alpha * 255)).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0, 0, 1);
        vc.addVertex(pose, -HALF_W,  HALF_H, 0.0f).setColor(255, 255, 255, (int) (alpha * 255)).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0, 0, 1);
        poseStack.popPose();

        // Called after popPose so the base renderer, such as the name tag, works with the
        // untouched entity transform.
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(AmazonAuraEntity entity) {
        return switch (entity.getColor()) {
            case 1 -> TEXTURE_GREEN;
            case 2 -> TEXTURE_PURPLE;
            default -> TEXTURE_RED;
        };
    }
}
