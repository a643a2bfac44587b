// Stand-in for Minecraft: the game server: one overworld, the player list, the scoreboard, a queue of tick tasks
// and the tick loop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final Scoreboard scoreboard = new Scoreboard();
    private final List<TickTask> tasks = new ArrayList<>();
    private final Thread serverThread = Thread.currentThread();
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
        this.playerList = new PlayerList(this);
    }

    /** Posts ServerStartingEvent, then lets mods register their commands. */
    public void start() {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(commands.getDispatcher()));
    }

    public net.minecraft.commands.Commands getCommands() { return commands; }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (var p : playerList.getPlayers()) playerList.remove(p);
    }

    public ServerLevel overworld() { return overworld; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public PlayerList getPlayerList() { return playerList; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues a task; it runs in the spare time after the current tick, whatever tick it names. */
    public void tell(TickTask task) { tasks.add(task); }

    public void execute(Runnable r) { tell(new TickTask(tickCount, r)); }

    /**
     * One tick: ServerTickEvent.Pre, the world's entities, ServerTickEvent.Post, then the spare time before the next
     * tick, in which every queued task runs (and those that they queue).
     */
    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
        while (!tasks.isEmpty()) {
            List<TickTask> queued = new ArrayList<>(tasks);
            tasks.clear();
            queued.forEach(TickTask::run);
        }
    }
}
