// Stand-in for Minecraft: advancement triggers; a trigger counts how often each player fired it.
package net.minecraft.advancements;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class CriteriaTriggers {
    public static final SummonedEntityTrigger SUMMONED_ENTITY = new SummonedEntityTrigger();

    public static final class SummonedEntityTrigger {
        private final Map<UUID, Integer> fired = new ConcurrentHashMap<>();

        /**
         * Only counts, ignoring the entity that Minecraft's trigger matches against advancement
         * criteria.
         */
        public void trigger(ServerPlayer player, Entity entity) { fired.merge(player.getUUID(), 1, Integer::sum); }
        public int timesFired(ServerPlayer player) { return fired.getOrDefault(player.getUUID(), 0); }
    }

    private CriteriaTriggers() { }
}
