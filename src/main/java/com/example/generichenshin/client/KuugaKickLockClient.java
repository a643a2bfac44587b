/*
 * Freezes the local player's movement input while the server reports a kick dash lock. It does
 * this by swapping the player's Input for a wrapper that zeroes every movement field on each tick.
 * A lock packet installs the wrapper, and an unlock packet puts the saved original back. The
 * wrapper also restores the original by itself once the player is standing on, or within a block
 * of, solid ground, so either path can end the lock first.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.KuugaKickLockPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Kuuga 骑士踢前冲阶段输入锁定客户端处理。
 *
 * <p>收到锁定包后，将本地玩家的 {@link Input} 替换为装饰器，
 * 强制 forwardImpulse / leftImpulse 始终为 0。解锁包到达时恢复原实例。</p>
 */
public final class KuugaKickLockClient {

    private KuugaKickLockClient() {}

    public static void handle(KuugaKickLockPayload p, IPayloadContext ctx) {
        // The work runs on the client main thread. Packets that name a different entity id are
        // ignored, so only the player the server named is locked.
        ctx.enqueueWork(() -> {
            try {
                LocalPlayer lp = Minecraft.getInstance().player;
                if (lp == null) return;
                if (lp.getId() != p.playerId()) return;

                if (p.locked()) {
                    // Skipping this when the input is already wrapped keeps the wrapper to a
                    // single layer. Wrapping a wrapper would make the unlock step restore a
                    // LockedInput, and the player would stay locked.
                    if (!(lp.input instanceof LockedInput)) {
                        lp.input = new LockedInput(lp.input);
                        GenericHenshinMod.LOGGER.debug("Kuuga: 骑士踢输入锁定 ON（前冲阶段不可走动）");
                    }
                } else {
                    // If the wrapper already unlocked itself near the ground, the input is no
                    // longer a LockedInput and this branch does nothing.
                    if (lp.input instanceof LockedInput locked) {
                        lp.input = locked.original;
                        GenericHenshinMod.LOGGER.debug("Kuuga: 骑士踢输入锁定 OFF（恢复正常操作）");
                    }
                }
            } catch (Throwable err) {
                GenericHenshinMod.LOGGER.warn("Kuuga kick lock client failed: {}", err.toString());
            }
        });
    }

    /**
     * 装饰器：在原 Input 外层拦截所有移动输入，
     * 强制方向键、跳跃、潜行以及 forwardImpulse、leftImpulse 均为 0，
     * 玩家不能走动。靠近地面时自动恢复原 Input。
     */
    static final class LockedInput extends Input {
        /**
         * This is the Input that was active when the lock began. It is put back on unlock and
         * receives no ticks while the lock holds.
         */
        final Input original;

        LockedInput(Input orig) {
            this.original = orig;
            // 初始化后立即清零所有方向输入，防止首帧就有误输入
            this.up = false;
            this.down = false;
            this.left = false;
            this.right = false;
            this.jumping = false;
            this.shiftKeyDown = false;
            this.leftImpulse = 0.0f;
            this.forwardImpulse = 0.0f;
        }

        @Override
        public void tick(boolean isSneaking, float sneakingSpeed) {
            LocalPlayer lp = Minecraft.getInstance().player;
            // The identity check stops a wrapper that is no longer installed from overwriting
            // whatever input replaced it. Ticking the original straight away lets this tick's keys
            // take effect without a one-tick gap.
            if (lp != null && lp.input == this && isNearGround(lp)) {
                lp.input = original;
                GenericHenshinMod.LOGGER.debug("Kuuga: 本地离地1格即时解锁");
                original.tick(isSneaking, sneakingSpeed);
                return;
            }

            // 强制清零所有移动输入，防止玩家在踢前冲阶段走动
            this.up = false;
            this.down = false;
            this.left = false;
            this.right = false;
            this.jumping = false;
            this.shiftKeyDown = false;
            this.leftImpulse = 0.0f;
            this.forwardImpulse = 0.0f;
            // 不调用 original.tick()，保持锁定
        }

        // 站在地上，或所在方块 / 脚下方块不是空气时视为靠近地面
        private static boolean isNearGround(LocalPlayer lp) {
            if (lp.onGround()) return true;
            BlockPos pos = lp.blockPosition();
            if (!lp.level().getBlockState(pos).isAir()) return true;
            if (!lp.level().getBlockState(pos.below()).isAir()) return true;
            return false;
        }
    }
}
