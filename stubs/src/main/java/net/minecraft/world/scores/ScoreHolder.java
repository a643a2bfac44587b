// Stand-in for Minecraft: anything with a score (players by name).
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
