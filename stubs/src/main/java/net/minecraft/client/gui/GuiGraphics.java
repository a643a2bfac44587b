// Stand-in for Minecraft: GUI drawing, recorded rather than drawn: each text, blit, fill and item is kept as a line
// with its place on screen after the pose (translation and scale) in force.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    private final int width, height;
    private final PoseStack pose = new PoseStack();
    private final List<String> recorded = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.width = guiWidth;
        this.height = guiHeight;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }

    /** The draw calls so far, one line each. */
    public List<String> getRecorded() { return List.copyOf(recorded); }

    private void record(String what, int x, int y, String rest) {
        Matrix4f m = pose.last().pose();
        Vector3f at = m.transformPosition(x, y, 0, new Vector3f());
        float scale = m.m00();
        recorded.add(String.format("%s at (%s,%s)%s%s", what, num(at.x), num(at.y), scale == 1.0F ? "" : " scale " + num(scale), rest));
    }

    private static String num(float f) { return f == (int) f ? Integer.toString((int) f) : String.format("%.2f", f); }

    /** Text with no alpha given is drawn opaque. */
    private static String color(int argb) { return String.format("#%08X", (argb >>> 24) == 0 ? argb | 0xFF000000 : argb); }

    /** Returns the x after the text and its shadow. */
    public int drawString(Font font, String text, int x, int y, int color) {
        record("text \"" + text + "\"", x, y, " color " + color(color));
        return x + font.width(text) + 1;
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) { drawCenteredString(font, text.getString(), centerX, y, color); }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) { drawString(font, text, centerX - font.width(text) / 2, y, color); }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        record("blit " + texture, x, y, " size " + width + "x" + height + " uv (" + num(u) + "," + num(v) + ") of " + textureWidth + "x" + textureHeight);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), " size " + Math.abs(x2 - x1) + "x" + Math.abs(y2 - y1) + String.format(" color #%08X", color));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        record("item " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount(), x, y, "");
    }
}
