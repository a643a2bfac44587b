package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.KickModeSyncPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 踢击模式与默认拳/踢：没有骑士专属技能接手时，走 KRC 原版 rider_punch / rider_kick。
 * The refusals below (kick_cooldown, energy_insufficient, penalty_equip_lock) are dropped by
 * ServerPayloadHandler.send instead of reaching the action bar.
 */
public final class KickService {
    private KickService() {}

    /** Flips the server's kick mode for the player and tells the client; nothing is shown. */
    public static Component toggleKickMode(ServerPlayer player) {
        boolean kick = !HenshinConfig.kickMode(player.getUUID());
        HenshinConfig.setKickMode(player.getUUID(), kick);
        PacketDistributor.sendToPlayer(player, new KickModeSyncPacket(kick));
        GenericHenshinMod.LOGGER.info("KickService: {} kickMode={}", player.getName().getString(), kick);
        return null;
    }

    public static Component doPunch(ServerPlayer player) {
        return startNative(player, "rider_punch");
    }

    public static Component doKick(ServerPlayer player) {
        return startNative(player, "rider_kick");
    }

    /**
     * Returns null when the ability started or nothing applies (no full armor). KRC charges the
     * meter, sets its cooldown and does the hitting; for Kuuga the two KRC mixins turn its punch
     * and kick into the Kuuga ones.
     */
    private static Component startNative(ServerPlayer player, String ability) {
        if (PenaltyService.isEquipLocked(player)) return Component.translatable("message.generic_henshin.penalty_equip_lock");
        if (!KrcCompat.ensureInit()) return Component.translatable("message.generic_henshin.no_krc");
        if (!KrcCompat.isTransformed(player)) return null;
        // A KRC ability still running counts as cooling down, so it is never restarted mid-way.
        if (KrcCompat.getAbilityCooldown(player) > 0 || KrcCompat.getAbilityTick(player) > 0) {
            return Component.translatable("message.generic_henshin.kick_cooldown");
        }
        KrcCompat.triggerAbility(player, ability);
        // With the checks above passed, KRC refusing the start means the meter was too low.
        if (!ability.equals(KrcCompat.getUsedAbility(player))) {
            GenericHenshinMod.LOGGER.info("KickService: {} {} refused, meter={}", player.getName().getString(), ability, KrcCompat.getAbilityMeter(player));
            return Component.translatable("message.generic_henshin.energy_insufficient");
        }
        GenericHenshinMod.LOGGER.info("KickService: {} started KRC {}", player.getName().getString(), ability);
        return null;
    }

    /** Called when the player leaves creative: drops KRC skill state left from creative use. */
    public static void resetPlayerAbility(ServerPlayer player) {
        KrcCompat.clearKrcSkillState(player);
        KrcCompat.clearRoyalCardLayers(player);
        KrcCompat.clearOmaFrozen();
        KrcCompat.resetMeterInitialized(player.getUUID());
        KrcCompat.ensureAbilityMeter(player);
        GenericHenshinMod.LOGGER.info("KickService: {} left creative, KRC ability state reset", player.getName().getString());
    }

    /**
     * Keeps every player's meter in place. ensureAbilityMeter raises the base once per UUID, and
     * HenshinService re-arms that on death, so a respawned player gets a full meter again.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            KrcCompat.ensureAbilityMeter(player);
        }
    }
}
