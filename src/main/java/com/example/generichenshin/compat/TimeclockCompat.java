package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;

import java.lang.reflect.Method;

import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * Bridge to the optional Timeclock mod ("timeclock"), found by reflection. Without it time is
 * never paused, the time scale reads 1, and pause/scale requests return false. Safe on both sides.
 */
public final class TimeclockCompat {
    private static final String MOD_ID = "timeclock";
    private static final String API_CLASS = "com.timeclock.api.TimeclockAPI";

    private static volatile boolean resolved = false;
    private static Method isPausedMethod;
    private static Method getTimeScaleMethod;
    private static Method pauseMethod;
    private static Method resumeMethod;
    private static Method setTimeScaleMethod;

    private TimeclockCompat() {}

    /**
     * The mod list is asked on every call; the API lookup runs once, and a failed lookup leaves
     * the bridge unavailable for the rest of the run.
     */
    public static boolean isAvailable() {
        if (!ModList.get().isLoaded(MOD_ID)) return false;
        if (!resolved) {
            synchronized (TimeclockCompat.class) {
                if (!resolved) {
                    try {
                        Class<?> api = Class.forName(API_CLASS);
                        isPausedMethod = api.getMethod("isPaused", Level.class);
                        getTimeScaleMethod = api.getMethod("getTimeScale", Level.class);
                        pauseMethod = api.getMethod("pause", Level.class);
                        resumeMethod = api.getMethod("resume", Level.class);
                        setTimeScaleMethod = api.getMethod("setTimeScale", Level.class, float.class);
                    } catch (Throwable t) {
                        isPausedMethod = null;
                        GenericHenshinMod.LOGGER.warn("Timeclock present but its API was not found: {}", t.toString());
                    }
                    resolved = true;
                }
            }
        }
        return isPausedMethod != null;
    }

    public static boolean isTimePaused(Level level) {
        return level != null && isAvailable() && Boolean.TRUE.equals(call(isPausedMethod, level));
    }

    public static float getTimeScale(Level level) {
        Object v = level != null && isAvailable() ? call(getTimeScaleMethod, level) : null;
        return v instanceof Number n ? n.floatValue() : 1.0F;
    }

    public static boolean pauseTime(Level level) {
        return isAvailable() && call(pauseMethod, level) != FAILED;
    }

    public static boolean resumeTime(Level level) {
        return isAvailable() && call(resumeMethod, level) != FAILED;
    }

    public static boolean setTimeScale(Level level, float scale) {
        return isAvailable() && call(setTimeScaleMethod, level, scale) != FAILED;
    }

    public static boolean resetTimeScale(Level level) {
        return setTimeScale(level, 1.0F);
    }

    private static final Object FAILED = new Object();

    /** Returns the method's result, or FAILED when the call throws. */
    private static Object call(Method m, Object... args) {
        try {
            return m.invoke(null, args);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("Timeclock call {} failed: {}", m.getName(), t.toString());
            return FAILED;
        }
    }
}
