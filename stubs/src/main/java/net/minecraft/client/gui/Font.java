// Stand-in for Minecraft: the text font's measures (6 px per Latin character, 9 px per CJK one; 9 px lines).
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.codePoints().map(c -> c >= 0x2E80 ? 9 : 6).sum(); }
}
