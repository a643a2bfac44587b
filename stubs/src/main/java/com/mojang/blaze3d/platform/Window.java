// Stand-in for Minecraft: the game window: a handle and a size, 1920x1080 at GUI scale 4 (no real window is opened).
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle = 1L;
    private final int width = 1920, height = 1080;
    private final double guiScale = 4.0;

    public long getWindow() { return handle; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
