// Stand-in for Minecraft: the frame renderer. It places the camera on the camera entity and draws the level's
// entities through their registered renderers, and the items living entities hold (one's own only in third person),
// into a buffer source; nothing reaches a screen.
package net.minecraft.client.renderer;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Map<EntityType<?>, EntityRenderer<?>> renderers;

    public Camera getMainCamera() { return mainCamera; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderLevel(float partialTick, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        Entity cam = mc.getCameraEntity();
        if (mc.level == null || cam == null) return;
        mainCamera.setup(cam, partialTick);
        if (renderers == null) renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(itemInHandRenderer, mc.getResourceManager()));
        PoseStack pose = new PoseStack();
        double cx = mainCamera.getPosition().x, cy = mainCamera.getPosition().y, cz = mainCamera.getPosition().z;
        for (Entity e : mc.level.getAllEntities()) {
            EntityRenderer r = renderers.get(e.getType());
            boolean held = e instanceof LivingEntity && (e != cam || !mc.options.getCameraType().isFirstPerson());
            boolean draw = r != null && r.shouldRender(e, cx, cy, cz);
            if (!draw && !held) continue;
            pose.pushPose();
            pose.translate(e.getX() - cx, e.getY() - cy, e.getZ() - cz);
            // Every entity is lit at block light 0 and sky light 15, unlike Minecraft, which reads
            // the light from the level at the entity.
            int light = LightTexture.pack(0, 15);
            if (draw) r.render(e, e.getYRot(), partialTick, pose, buffers, light);
            // Held items are drawn here even for an entity with no renderer, unlike Minecraft,
            // where the entity's own renderer draws them through a layer.
            if (held) itemInHandRenderer.renderHeldItems((LivingEntity) e, pose, buffers, light);
            pose.popPose();
        }
    }
}
