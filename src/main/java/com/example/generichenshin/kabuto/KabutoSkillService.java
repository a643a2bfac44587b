/*
 * On each server player tick, this checks whether KRC reports kabuto_kick as the ability in use
 * with a positive ability tick. KICKING turns that per-tick state into one play packet when a kick
 * starts and one stop packet when it ends. The config switch only blocks the start. A player whose
 * animation already began still gets the stop.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 甲斗骑士踢动画：DecadeKickController.useNativeKabutoKick 只启动 KRC 原版 kabuto_kick，
 * 本服务在该技能进行期间向同维度玩家播放 kabuto.rider_kick 动画，技能结束时停止。
 */
public final class KabutoSkillService {
    private KabutoSkillService() {}

    private static final String KICK_ABILITY = "kabuto_kick";
    private static final String KICK_ANIMATION = "kabuto.rider_kick";
    /** Players whose kick animation is playing. */
    private static final Set<UUID> KICKING = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel sl)) return;
        UUID id = player.getUUID();
        // Both parts are needed. The ability name alone could stay set after the kick's ticks run
        // out.
        boolean running = KICK_ABILITY.equals(KrcCompat.getUsedAbility(player)) && KrcCompat.getAbilityTick(player) > 0;
        // The config check comes before KICKING.add, so while disabled nobody is added and no stop
        // is ever sent for them. add is false when the player is already present, which keeps this
        // to one packet per kick.
        if (running && KabutoTuningConfig.isKickAnimationEnabled() && KICKING.add(id)) {
            PacketDistributor.sendToPlayersInDimension(sl, new PlayerAnimationPacket(player.getId(), KICK_ANIMATION));
        } else if (!running && KICKING.remove(id)) {
            PacketDistributor.sendToPlayersInDimension(sl, new StopPlayerAnimationPacket(player.getId()));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This drops the entry of a player who leaves mid-kick, so the set keeps no departed
        // players.
        KICKING.remove(event.getEntity().getUUID());
    }
}
