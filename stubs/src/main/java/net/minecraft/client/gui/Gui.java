// Stand-in for Minecraft: the in-game HUD: its tick count, the action bar message (shown 60 ticks) and chat lines,
// kept as a log of shown messages the launcher drains; rendering draws the action bar and the registered layers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    public final LayeredDraw layers = new LayeredDraw();
    private final List<String> newMessages = new ArrayList<>();
    private Component overlayMessage;
    private int overlayMessageTime;
    private int tickCount;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public int getGuiTicks() { return tickCount; }

    public void tick() {
        tickCount++;
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        overlayMessageTime = 60;
        newMessages.add("[action bar] " + message.getString());
    }

    public void addChatMessage(Component message) {
        newMessages.add("[chat] " + message.getString());
    }

    /** The messages shown since the last call, as "[action bar] text" or "[chat] text". */
    public List<String> drainNewMessages() {
        List<String> out = List.copyOf(newMessages);
        newMessages.clear();
        return out;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (overlayMessageTime > 0) {
            graphics.drawCenteredString(minecraft.font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFF);
        }
        layers.render(graphics, deltaTracker);
    }
}
