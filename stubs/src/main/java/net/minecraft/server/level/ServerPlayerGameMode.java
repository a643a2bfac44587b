// Stand-in for Minecraft: a server player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return gameMode; }
    public boolean isCreative() { return gameMode.isCreative(); }
    void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
}
