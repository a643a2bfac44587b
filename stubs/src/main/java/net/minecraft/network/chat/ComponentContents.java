// Stand-in for Minecraft: what a chat component says before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
