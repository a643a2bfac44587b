// Stand-in for Minecraft: a player on the server, with its connection, game mode and open menu.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /**
     * Minecraft sets this only at log-in; here every player gets one at construction, which drops
     * packets until a client is joined.
     */
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public AbstractContainerMenu containerMenu = new InventoryMenu();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() { return new net.minecraft.commands.CommandSourceStack(this, 0); }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode.getGameModeForPlayer()) return false;
        gameMode.setGameMode(mode);
        // Only creative sets abilities here; Minecraft's spectator mode also makes the player
        // flying and invulnerable.
        getAbilities().instabuild = mode.isCreative();
        getAbilities().mayfly = mode.isCreative();
        getAbilities().invulnerable = mode.isCreative();
        return true;
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setGameMode(GameType.values()[tag.getInt("playerGameType")]);
    }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().ordinal());
    }

    @Override public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) { connection.send(new ClientboundSystemChatPacket(message, actionBar)); }
}
