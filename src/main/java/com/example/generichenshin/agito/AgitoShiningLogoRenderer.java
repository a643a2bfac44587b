/*
 * Client renderer that draws the white logo as one translucent textured square, 2 × LOGO_HALF on a
 * side and centred on the entity origin. It turns the square by the entity's yaw and then tilts it
 * 45 degrees about X. The square is drawn fully lit, at a fixed partial alpha and without a
 * shadow.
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
 * 闪耀形态白色茨木纹法阵渲染器 —— 使用贴图 agito_shining_logo.png，
 * 按实体朝向旋转并绕 X 轴倾斜 45°。
 */
public class AgitoShiningLogoRenderer extends EntityRenderer<AgitoShiningLogoEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/agito_shining_logo.png");
    /**
     * 122 of 255 draws the logo at about 48% opacity.
     */
    private static final int LOGO_ALPHA = 122;


    public AgitoShiningLogoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(AgitoShiningLogoEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {

        float half = AgitoShiningLogoEntity.LOGO_HALF;

        // 渲染角度：白色贴图正对玩家，绕 X 轴倾斜 45°
        poseStack.pushPose();
        // Uses the current yaw without interpolating by partialTicks; the entity re-seats its yaw
        // every server tick.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        // Applied after the yaw, so the tilt is about the logo's own turned X axis.
        poseStack.mulPose(Axis.XP.rotationDegrees(45));

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(TEXTURE));
        PoseStack.Pose pose = poseStack.last();

        // Corners run top-left, top-right, bottom-right, bottom-left with UVs (0,0), (1,0), (1,1),
        // (0,1), so the texture's top edge lies at +Y in the z=0 plane.
        addCorner(consumer, pose, -half, +half, 0f, 0f, 0f);
        addCorner(consumer, pose, +half, +half, 0f, 1f, 0f);
        addCorner(consumer, pose, +half, -half, 0f, 1f, 1f);
        addCorner(consumer, pose, -half, -half, 0f, 0f, 1f);

        poseStack.popPose();
        // The parent render runs after the pose is popped, so anything it draws is not tilted.
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    private static void addCorner(VertexConsumer consumer, PoseStack.Pose pose,
                                   float x, float y, float z, float u, float v) {
        // 0xF000F0 packs full block and sky light, so the logo ignores world lighting; every
        // vertex uses the same normal, facing -Z.
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, LOGO_ALPHA)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, -1f);
    }

    @Override
    public ResourceLocation getTextureLocation(AgitoShiningLogoEntity entity) {
        return TEXTURE;
    }
}
