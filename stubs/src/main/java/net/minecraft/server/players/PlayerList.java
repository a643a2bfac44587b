// Stand-in for Minecraft: the players on the server: log-in, log-out and respawn, with their events; a player is
// saved into the world folder at log-out and read back at log-in.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equals(name)) return p;
        return null;
    }

    /** Loads the player's saved form, or puts it at the spawn on the floor; posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = load(player);
        if (saved != null) player.moveTo(player.getX(), player.getY(), player.getZ(), 0, 0);
        else player.moveTo(0.5, Level.FLOOR_Y, 0.5, 0, 0);
        player.setOnGround(player.getY() <= Level.FLOOR_Y);
        players.add(player);
        server.overworld().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Posts PlayerLoggedOutEvent, saves the player and takes it out of the world. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** The player's file in the world folder: playerdata/<uuid>.dat. */
    private Path dataFile(ServerPlayer player) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat"); }

    private void save(ServerPlayer player) {
        try {
            Files.createDirectories(dataFile(player).getParent());
            try (OutputStream out = Files.newOutputStream(dataFile(player))) {
                NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save player data for " + player.getScoreboardName(), e);
        }
    }

    /** Reads the player's saved form into it; null when it has none. */
    private CompoundTag load(ServerPlayer player) {
        if (!Files.exists(dataFile(player))) return null;
        try (InputStream in = Files.newInputStream(dataFile(player))) {
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load player data for " + player.getScoreboardName(), e);
        }
    }

    /** A new player entity for the dead one, with the same UUID and connection; posts PlayerEvent.Clone. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData) {
        players.remove(old);
        old.level().removeEntity(old);
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getScoreboardName(), old.getUUID());
        fresh.connection = old.connection;
        fresh.connection.player = fresh;
        fresh.setGameMode(old.gameMode.getGameModeForPlayer());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepAllPlayerData));
        fresh.moveTo(0.5, Level.FLOOR_Y, 0.5, 0, 0);
        players.add(fresh);
        server.overworld().addFreshEntity(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }
}
