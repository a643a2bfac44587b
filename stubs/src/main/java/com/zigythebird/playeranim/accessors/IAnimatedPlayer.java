// Stand-in for the player animation library: what the library adds to client players (their animation manager,
// which also processes the animations each frame).
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import net.minecraft.client.player.AbstractClientPlayer;

public interface IAnimatedPlayer {
    default PlayerAnimManager playerAnimLib$getAnimManager() { return PlayerAnimationAccess.getPlayerAnimManager((AbstractClientPlayer) this); }

    default PlayerAnimManager playerAnimLib$getAnimProcessor() { return playerAnimLib$getAnimManager(); }
}
