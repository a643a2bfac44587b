// Stand-in for Minecraft: draws the items an entity holds; each draw is recorded with the pose it was drawn at.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class ItemInHandRenderer {
    private final List<ItemDraw> draws = new ArrayList<>();

    /** Draws both hands of a holder in third person: the main hand is the right one. */
    public void renderHeldItems(LivingEntity entity, PoseStack poseStack, MultiBufferSource buffer, int light) {
        renderItem(entity, entity.getMainHandItem(), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, poseStack, buffer, light);
        renderItem(entity, entity.getOffhandItem(), ItemDisplayContext.THIRD_PERSON_LEFT_HAND, true, poseStack, buffer, light);
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (stack.isEmpty()) return;
        draws.add(new ItemDraw(entity, stack, displayContext, leftHand, new Matrix4f(poseStack.last().pose()), light));
    }

    public List<ItemDraw> draws() { return List.copyOf(draws); }

    public void clearDraws() { draws.clear(); }

    /** One item drawn: by whom, what, where, and the position matrix in force at the draw. */
    public record ItemDraw(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, Matrix4f pose, int light) { }
}
