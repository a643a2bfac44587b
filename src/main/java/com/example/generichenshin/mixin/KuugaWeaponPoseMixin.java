package com.example.generichenshin.mixin;

import com.example.generichenshin.client.KuugaStabPoseClient;
import com.example.generichenshin.kuuga.KuugaWeaponPoseData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Thrust pose for Kuuga weapons held in the third-person right hand,
 * driven by the animation time sampled from {@link KuugaStabPoseClient}.
 *
 * <ul>
 * <li>Before 0.5 — only the base hand transform is applied.</li>
 * <li>Poke (0.5→0.875) — the weapon rotates around the handle and
 *     translates forward to fully extend; it stays extended afterwards.</li>
 * </ul>
 *
 * <p>The pose is pushed at the head of {@code renderItem} and popped at its return.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class KuugaWeaponPoseMixin {

    // ── Thread-local state ──
    private static final ThreadLocal<Boolean> KUUGAPOSE_ACTIVE =
        ThreadLocal.withInitial(() -> Boolean.FALSE);

    // ── Constants ──
    private static final double POKE_START = 0.5;
    /**
     * The poke spans 0.375 of animation time. For example, at animTime 0.6875, tp = 0.1875 / 0.375 =
     * 0.5.
     */
    private static final double POKE_END = 0.875;

    /**
     * This is the X rotation in degrees at full extension. It is scaled by tp, so tp 0.5 gives
     * -45°.
     */
    private static final float POKE_ARM_X = -90f;
    /**
     * This is the pivot point. The stack moves here, rotates, then moves back, so the weapon turns
     * about the handle rather than the item origin.
     */
    private static final float HANDLE_X = -0.0625f;
    private static final float HANDLE_Y = -0.125f;
    private static final float HANDLE_Z = 0.625f;
    /**
     * This is the offset at full extension, scaled by tp. At tp 0.5 it is (0.045, 0.11, 0.295).
     */
    private static final float GRIP_X = 0.09f;
    private static final float GRIP_Y = 0.22f;
    private static final float GRIP_Z = 0.59f;

    @Inject(
        method = "renderItem",
        at = @At("HEAD"),
        remap = false
    )
    private void generichenshin$wqWeaponPoseHead(
        LivingEntity entity,
        ItemStack stack,
        ItemDisplayContext displayContext,
        boolean leftHanded,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int combinedLight,
        CallbackInfo ci
    ) {
        // Only the right-hand third-person render of a right-handed holder gets the pose.
        if (displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || leftHanded) return;

        double animTime = KuugaStabPoseClient.sampleAnimTime(entity.getId());
        if (animTime < 0) return; // no active stab pose for this entity

        // This push is paired with the pop in the tail injector. Every return above leaves the
        // flag false, so no pop happens without a push.
        poseStack.pushPose();

        // ── Base hand transform for the current animation time ──
        KuugaWeaponPoseData.applyHand(animTime, poseStack);

        // ── Poke: pivot around the handle + forward thrust ──
        if (animTime > POKE_START) {
            // Clamping to 1 keeps the weapon fully extended once animTime passes POKE_END.
            float tp = (float) Math.min(1.0,
                (animTime - POKE_START) / (POKE_END - POKE_START));
            if (tp > 0.0f) {
                float rx = POKE_ARM_X * tp;
                // The order is translate, rotate, translate back. Reordering it moves the pivot
                // away from the handle.
                poseStack.translate(HANDLE_X, HANDLE_Y, HANDLE_Z);
                poseStack.mulPose(Axis.XP.rotationDegrees(rx));
                poseStack.translate(-HANDLE_X, -HANDLE_Y, -HANDLE_Z);
                poseStack.translate(GRIP_X * tp, GRIP_Y * tp, GRIP_Z * tp);
            }
        }

        // The flag is set only after the push, so the tail pops exactly what the head pushed on
        // this thread.
        KUUGAPOSE_ACTIVE.set(Boolean.TRUE);
    }

    @Inject(
        method = "renderItem",
        at = @At("RETURN"),
        remap = false
    )
    private void generichenshin$wqWeaponPoseTail(
        LivingEntity entity,
        ItemStack stack,
        ItemDisplayContext displayContext,
        boolean leftHanded,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int combinedLight,
        CallbackInfo ci
    ) {
        // The flag is cleared before popping, so the next renderItem on this thread starts with no
        // pending pop.
        if (Boolean.TRUE.equals(KUUGAPOSE_ACTIVE.get())) {
            KUUGAPOSE_ACTIVE.set(Boolean.FALSE);
            poseStack.popPose();
        }
    }
}
