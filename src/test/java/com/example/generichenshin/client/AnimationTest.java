/*
 * Checks the client-side effects of the mod's network payloads: player animations, movement locks
 * during kicks, the Amazon shockwave's particles, and the stab pose on a held weapon. Each payload
 * is sent from the server to the test player, and one tick is run so the client handles it before
 * any assertion reads client state.
 */
package com.example.generichenshin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.network.AmazonKickLockPayload;
import com.example.generichenshin.network.AmazonShockwavePayload;
import com.example.generichenshin.network.KuugaKickLockPayload;
import com.example.generichenshin.network.KuugaStabPosePacket;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class AnimationTest extends GameTest {
    /**
     * Reads the current animation on the client player's Kuuga layer. It returns only the id's
     * path, or null when that layer is not a PlayerAnimationController or nothing is playing.
     */
    private static String animation() {
        var layer = PlayerAnimationAccess.getPlayerAnimationLayer(game.client.player, PlayerAnimationClient.KUUGA_LAYER_ID);
        var id = layer instanceof PlayerAnimationController c ? c.getCurrentAnimationId() : null;
        return id == null ? null : id.getPath();
    }

    /**
     * The single tick lets the client receive and apply the payload; asserting without it would
     * read state from before the payload arrived.
     */
    private void send(CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
        run("tick 1");
    }

    @Test
    void henshinPlaysAndThenStopsThePlayerAnimation() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 5");
        assertEquals("kuuga.henshin", animation());
        run("tick 100");
        assertNull(animation());
        // An id missing from the animation file must leave the layer idle rather than start
        // anything.
        send(new PlayerAnimationPacket(player.getId(), "no_such_animation"));
        assertNull(animation(), "an id the animation file lacks is refused");
    }

    @Test
    void kuugaKickLockHoldsMovementInTheAirUntilNearTheGround() {
        // Teleported high so the lock is tested during a long fall before the landing.
        player.teleportTo(0.5, 90, 0.5);
        send(new KuugaKickLockPayload(player.getId(), true));
        run("keydown w", "tick 5");
        // A tolerance of 1e-6 means holding w moved the player forward not at all.
        assertEquals(0.5, player.getZ(), 1e-6);
        run("tick 60");
        assertTrue(player.onGround());
        double landed = player.getZ();
        run("tick 5", "keyup w");
        // Moving more than 0.2 forward after landing shows the lock let go.
        assertTrue(player.getZ() > landed + 0.2, "landing releases the lock");
    }

    @Test
    void amazonKickLockHoldsMovementUntilReleased() {
        send(new AmazonKickLockPayload(true));
        run("keydown w", "tick 5");
        assertEquals(0.5, player.getZ(), 1e-6);
        // The false payload releases the lock, so the held w moves the player past 0.7.
        send(new AmazonKickLockPayload(false));
        run("tick 5", "keyup w");
        assertTrue(player.getZ() > 0.7);
    }

    @Test
    void amazonShockwaveShowsFlames() {
        send(new AmazonShockwavePayload(0.5, 64.6, 0.5));
        // A single payload must spawn at least 300 flame particles.
        assertTrue(game.client.particleEngine.count(ParticleTypes.FLAME) >= 300);
    }

    @Test
    void stabPoseMovesTheHeldWeaponThroughTheMixin() {
        run("hold kamenridercraft:titan_sword");
        // The pose matrix of the sword held with no stab pose, used as the baseline.
        Matrix4f still = drawnPose();
        send(new KuugaStabPosePacket(player.getId(), 30));
        // At 15 ticks the pose is inside its window, so the drawn matrix differs; 20 ticks later
        // it has ended and matches the baseline again.
        run("tick 15");
        assertNotEquals(still, drawnPose());
        run("tick 20");
        assertEquals(still, drawnPose(), "the pose ends with its window");
    }

    /**
     * Renders the held items into a recording buffer and returns the pose matrix of the first
     * recorded draw. Draws are cleared first so earlier frames don't count, and pose.clear()
     * checks that the renderer popped every pose it pushed.
     */
    private static Matrix4f drawnPose() {
        var renderer = game.client.gameRenderer.itemInHandRenderer;
        renderer.clearDraws();
        PoseStack pose = new PoseStack();
        renderer.renderHeldItems(game.client.player, pose, new MultiBufferSource.Recording(), 0xF000F0);
        assertTrue(pose.clear(), "every pushed pose is popped");
        return renderer.draws().get(0).pose();
    }
}
