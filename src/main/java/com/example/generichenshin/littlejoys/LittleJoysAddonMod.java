package com.example.generichenshin.littlejoys;

import com.example.generichenshin.GenericHenshinMod;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Little Joys add-on: the spawn_rider_mob loot function and the mobs it has spawned. Started from
 * GenericHenshinMod's constructor with the mod bus.
 */
public final class LittleJoysAddonMod {
    /**
     * UUIDs of the rider mobs the loot function spawned that are still in a level. SpawnRiderMobFunction
     * stops spawning while 5 are linked.
     */
    public static final Set<UUID> LINKED_MOBS = ConcurrentHashMap.newKeySet();

    private LittleJoysAddonMod() {}

    public static void init(IEventBus modEventBus) {
        LittleJoysLootFunctions.LOOT_FUNCTIONS.register(modEventBus);
        NeoForge.EVENT_BUS.register(LittleJoysAddonMod.class);
    }

    public static void registerLinkedMob(Entity entity) {
        LINKED_MOBS.add(entity.getUUID());
        GenericHenshinMod.LOGGER.debug("LittleJoys: linked {} ({} linked)", entity.getUUID(), LINKED_MOBS.size());
    }

    /** Death, despawn and unloading all take the mob out of its level, and out of the set. */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        LINKED_MOBS.remove(event.getEntity().getUUID());
    }
}
