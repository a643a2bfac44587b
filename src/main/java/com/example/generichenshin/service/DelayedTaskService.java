package com.example.generichenshin.service;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs a task a number of server ticks later, at the end of that tick. server.tell is no delay:
 * the server runs a queued TickTask in its spare time, whatever tick the task names.
 */
public final class DelayedTaskService {
    private record Task(int dueTick, Runnable action) {}

    private static final Queue<Task> TASKS = new ConcurrentLinkedQueue<>();

    private DelayedTaskService() {}

    public static void schedule(MinecraftServer server, int delayTicks, Runnable action) {
        TASKS.add(new Task(server.getTickCount() + delayTicks, action));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        for (Task task : TASKS) {
            if (task.dueTick() <= now && TASKS.remove(task)) task.action().run();
        }
    }

    /** Tasks of a stopped server don't carry over into the next world. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        TASKS.clear();
    }
}
