// Stand-in for the player animation library: one animation layer of a player.
package com.zigythebird.playeranimcore.animation.layered;

public interface IAnimation {
    /** True while the layer plays something. */
    boolean isActive();

    /** Advances the layer by one game tick. */
    void tick(float partialTick);
}
