package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 甲斗变身开始时召唤 ZECTER 实体：绕身盘旋 13 tick（与 KabutoHenshinController 13 tick 前奏对齐），
 * 第 16 tick 飞入主手。每次变身只召唤一只。
 */
public final class ZecterHenshinService {
    private ZecterHenshinService() {}

    /** Players whose running Kabuto henshin already has its zecter. */
    private static final Set<UUID> SPAWNED = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel sl)) return;
        UUID id = player.getUUID();
        // The entry lives as long as the henshin, so the next henshin gets a new zecter.
        if (!KabutoHenshinController.isActive(id)) {
            SPAWNED.remove(id);
            return;
        }
        if (!SPAWNED.add(id) || !KabutoTuningConfig.isZecterFlightEnabled()) return;
        KabutoZecterEntity zecter = new KabutoZecterEntity(GenericHenshinMod.KABUTO_ZECTER_ENTITY.get(), sl);
        zecter.setup(id);
        // Orbit angle 0: 2 blocks along +X and 1.1 up, where the first orbit tick continues from.
        zecter.moveTo(player.getX() + 2.0, player.getY() + 1.1, player.getZ(), 90f, 0f);
        sl.addFreshEntity(zecter);
        GenericHenshinMod.LOGGER.info("ZecterHenshin: {} ZECTER 已召唤", player.getName().getString());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SPAWNED.remove(event.getEntity().getUUID());
    }
}
