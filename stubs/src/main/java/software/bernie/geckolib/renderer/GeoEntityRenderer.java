// Stand-in for GeckoLib: renders a GeoAnimatable entity with its model. Each frame reads the model's geometry and
// animation files (a missing file, or one without its geometry or animations, fails the render, as in the library),
// makes the entity's controllers on its first render and runs their state handlers; an animation the file does not
// hold is logged and not played. Nothing is drawn.
package software.bernie.geckolib.renderer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");
    private final ResourceManager resources;
    private final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.resources = context.getResourceManager();
        this.model = model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        read(model.getModelResource(entity), "minecraft:geometry");
        ResourceLocation animationFile = model.getAnimationResource(entity);
        JsonObject animations = read(animationFile, "animations").getAsJsonObject("animations");
        AnimatableManager<?> manager = entity.getAnimatableInstanceCache().getManager();
        manager.update();
        for (AnimationController<?> controller : manager.getAnimationControllers().values()) {
            RawAnimation current = controller.getCurrentRawAnimation();
            if (current == null) continue;
            for (RawAnimation.Stage stage : current.getAnimationStages()) {
                if (!animations.has(stage.animationName())) {
                    LOGGER.error("Unable to find animation {} in {}", stage.animationName(), animationFile);
                    controller.setAnimation(null);
                    break;
                }
            }
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) { return model.getTextureResource(entity); }

    /** The file's JSON object; fails when the file is missing or lacks the key. */
    private JsonObject read(ResourceLocation file, String key) {
        Resource res = resources.getResource(file).orElseThrow(() -> new IllegalStateException("Unable to find " + file));
        try (Reader reader = res.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (!json.has(key)) throw new IllegalStateException(file + " has no " + key);
            return json;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
