// Stand-in for the Timeclock mod: the world's time state, paused or running, and its time scale.
package com.timeclock.api;

import net.minecraft.world.level.Level;

public final class TimeclockAPI {
    // This game has one world, and the client's level mirrors the server's, so one state serves both
    // sides, as the mod's own sync would.
    private static volatile boolean paused;
    private static volatile float timeScale = 1.0F;

    private TimeclockAPI() { }

    public static boolean isPaused(Level level) { return paused; }
    public static float getTimeScale(Level level) { return timeScale; }
    public static void pause(Level level) { paused = true; }
    public static void resume(Level level) { paused = false; }
    public static void setTimeScale(Level level, float scale) { timeScale = scale; }
}
