// Stand-in for Minecraft: how far the frame is between two game ticks. Frames are drawn on tick boundaries here.
package net.minecraft.client;

public interface DeltaTracker {
    /** A frame drawn right after a tick: partial tick 1. */
    DeltaTracker ONE = new DeltaTracker() {
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0F; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
