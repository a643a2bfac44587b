// Stand-in for Minecraft: a score as read.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
