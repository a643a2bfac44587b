package com.example.generichenshin.addon;

/**
 * 道具轮盘设置：固定默认值。
 */
public final class ItemWheelConfig {

    private ItemWheelConfig() {}

    public static boolean isEnabled() {
        return true;
    }

    /** New item ids beyond this many per (belt, form) are refused; replacing an existing id still works. */
    public static int getMaxSavedPerForm() {
        return 9;
    }

    /** Per-entry use cooldown, and the shortest penalty_cooldown effect shown after a use (20 ticks = 1 s). */
    public static int getCooldownTicks() {
        return 20;
    }
}
