/*
 * Applies the server's kick-lock payload on the client. On lock it swaps the local player's Input
 * for a wrapper whose tick zeroes every movement, jump and sneak field. When the unlock payload
 * arrives, it puts the saved original back. The wrapper keeps the Input it replaced so that
 * unlocking can restore it, and any failure is logged as a warning.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.AmazonKickLockPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Amazon 骑士踢输入锁定的客户端应用器。
 *
 * <p>收到 {@code locked=true} 时用 {@link LockedInput} 包住 {@link LocalPlayer#input}，
 * 使移动、跳跃、潜行输入全部清零；收到 {@code locked=false} 时恢复原来的输入。</p>
 */
public final class AmazonKickLockClient {

    private AmazonKickLockClient() {}

    public static void handle(AmazonKickLockPayload payload, IPayloadContext ctx) {
        // The swap runs on the client main thread, not on the network thread the payload arrives
        // on.
        ctx.enqueueWork(() -> {
            try {
                LocalPlayer player = Minecraft.getInstance().player;
                if (player == null) return;
                if (payload.locked()) {
                    // Guards against double wrapping: a second lock payload keeps the existing
                    // wrapper, so a single unlock restores the real input.
                    if (!(player.input instanceof LockedInput)) {
                        player.input = new LockedInput(player.input);
                        GenericHenshinMod.LOGGER.debug(
                                "Amazon: 骑士踢输入锁定 ON（前冲阶段不可走动）");
                    }
                } else {
                    // An unlock that arrives with no wrapper in place does nothing.
                    if (player.input instanceof LockedInput locked) {
                        player.input = locked.original;
                        GenericHenshinMod.LOGGER.debug(
                                "Amazon: 骑士踢输入锁定 OFF（恢复正常操作）");
                    }
                }
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn(
                        "Amazon kick lock client failed: {}", t.toString());
            }
        });
    }

    /**
     * 每次 tick() 都把输入清零的 Input 子类；保留 original 以便解锁时恢复。
     */
    private static final class LockedInput extends Input {
        final Input original;

        LockedInput(Input original) {
            this.original = original;
            // The fields are also cleared in the constructor, so input is neutral even before the
            // first tick call.
            this.up = false;
            this.down = false;
            this.left = false;
            this.right = false;
            this.jumping = false;
            this.shiftKeyDown = false;
            this.leftImpulse = 0f;
            this.forwardImpulse = 0f;
        }

        @Override
        public void tick(boolean slowDown, float sneakingSpeed) {
            this.up = false;
            this.down = false;
            this.left = false;
            this.right = false;
            this.jumping = false;
            this.shiftKeyDown = false;
            this.leftImpulse = 0f;
            this.forwardImpulse = 0f;
        }
    }
}
