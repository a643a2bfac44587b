/*
 * Draws the chest mark as a single camera-facing textured square. Each frame, it undoes the
 * camera's yaw and pitch so the quad faces the viewer, then emits four full-bright,
 * half-transparent vertices. The texture is the normal or the rising image, chosen from the
 * entity's synced variant.
 */
package com.example.generichenshin.kuuga;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Kuuga 胸口爆炸标记渲染器
 */
public class KuugaExplodeMarkRenderer extends EntityRenderer<KuugaExplodeMarkEntity> {

    private static final ResourceLocation TEXTURE_NORMAL =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/kuuga_chest_mark.png");
    private static final ResourceLocation TEXTURE_RISING =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/kuuga_chest_mark_rising.png");

    /**
     * This is half the quad's side, so the mark is 0.6 by 0.6 blocks.
     */
    private static final float HALF = 0.3f;
    /**
     * An alpha of 122 out of 255 gives the mark about 48% opacity.
     */
    private static final int ALPHA = 122;

    public KuugaExplodeMarkRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A shadow radius of zero draws no ground shadow under the floating mark.
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(KuugaExplodeMarkEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();

        float camYaw = Minecraft.getInstance().gameRenderer.getMainCamera().getYRot();
        float camPitch = Minecraft.getInstance().gameRenderer.getMainCamera().getXRot();
        // Yaw is applied before pitch, which turns the quad's +Z normal toward the camera at any
        // viewing angle.
        poseStack.mulPose(Axis.YP.rotationDegrees(-camYaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(camPitch));

        // The translucent entity render type is needed for the alpha to blend.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity)));
        PoseStack.Pose pose = poseStack.last();

        // The v coordinate is flipped, so the bottom corners (y = -0.3) take v = 1 and the image
        // appears upright.
        addCorner(vc, pose, -HALF, -HALF, 0.0f, 0.0f, 1.0f);
        addCorner(vc, pose, HALF, -HALF, 0.0f, 1.0f, 1.0f);
        addCorner(vc, pose, HALF, HALF, 0.0f, 1.0f, 0.0f);
        addCorner(vc, pose, -HALF, HALF, 0.0f, 0.0f, 0.0f);

        poseStack.popPose();
    }

    private static void addCorner(VertexConsumer vc, PoseStack.Pose pose,
                                  float x, float y, float z,
                                  float u, float v) {
        // The light value 0xF000F0 packs maximum block and sky light, so the mark ignores the
        // packedLight passed to render.
        vc.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, ALPHA)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0, 0, 1);
    }

    @Override
    public ResourceLocation getTextureLocation(KuugaExplodeMarkEntity entity) {
        // A null entity falls back to variant 0; only a variant of 1 selects the rising texture.
        int variant = (entity == null) ? 0 : entity.getTextureVariant();
        return variant == 1 ? TEXTURE_RISING : TEXTURE_NORMAL;
    }
}
