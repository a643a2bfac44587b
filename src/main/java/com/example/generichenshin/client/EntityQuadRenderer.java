/*
 * Draws each entity as a single quad. render lifts the pose to the middle of the entity's box,
 * then turns it to face either the camera or the entity's own rotation. It emits four corners
 * through a translucent entity render type at fixed full-bright light. Subclasses can change the
 * transparency by overriding alpha; the texture is fixed per renderer.
 */
package com.example.generichenshin.client;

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
import net.minecraft.world.entity.Entity;

/**
 * Placeholder renderer shared by the mod's model-less entities: one full-bright textured quad of
 * the given size, centred on the entity's box, either facing the camera or turned by the entity's
 * yaw and pitch. Texture: generic_henshin:textures/entity/&lt;name&gt;.png.
 */
public class EntityQuadRenderer<T extends Entity> extends EntityRenderer<T> {
    private final ResourceLocation texture;
    private final float halfWidth;
    private final float halfHeight;
    private final boolean faceCamera;

    public EntityQuadRenderer(EntityRendererProvider.Context context, String name, float width, float height,
                              boolean faceCamera) {
        super(context);
        // A radius of 0 leaves no ground shadow under the flat quad.
        this.shadowRadius = 0.0f;
        this.texture = ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/" + name + ".png");
        // Halves are stored so each corner is ±half around the centre; a width of 1.2 gives x from
        // -0.6 to 0.6.
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        this.faceCamera = faceCamera;
    }

    /** Vertex alpha out of 255. */
    protected int alpha(T entity) {
        // 200 of 255 is about 78% opaque.
        return 200;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // The pose starts at the entity's feet; lifting it by half the box height centres the quad
        // on the box.
        poseStack.translate(0, entity.getBbHeight() / 2, 0);
        if (faceCamera) {
            var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            // The camera's yaw is negated and its pitch applied so the quad turns with the view
            // and faces the camera from any side.
            poseStack.mulPose(Axis.YP.rotationDegrees(-camera.getYRot()));
            poseStack.mulPose(Axis.XP.rotationDegrees(camera.getXRot()));
        } else {
            // The same turn using the entity's own yaw and pitch fixes the quad's facing in the
            // world instead.
            poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
            poseStack.mulPose(Axis.XP.rotationDegrees(entity.getXRot()));
        }
        // entityTranslucent blends by vertex alpha, which is the value alpha() supplies.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity)));
        PoseStack.Pose pose = poseStack.last();
        int a = alpha(entity);
        // v is 1 at the bottom corners, so the texture is drawn upright.
        corner(vc, pose, -halfWidth, -halfHeight, 0f, 1f, a);
        corner(vc, pose, halfWidth, -halfHeight, 1f, 1f, a);
        corner(vc, pose, halfWidth, halfHeight, 1f, 0f, a);
        corner(vc, pose, -halfWidth, halfHeight, 0f, 0f, a);
        poseStack.popPose();
        // The base render runs after popPose, so its own drawing, such as a name tag, uses the
        // pose without the quad's lift and rotation.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    private static void corner(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v, int alpha) {
        // 0xF000F0 packs full block and sky light, so the quad ignores the light level where it
        // stands; the normal is the quad's local +z.
        vc.addVertex(pose, x, y, 0f)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0, 0, 1);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return texture;
    }
}
