package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 时王时停：踢击模式下按拳键，借 Timeclock 暂停时间，到时恢复。
 * The caster carries the cooldown effect for the stop plus the cooldown after it; the client
 * mirrors the effect, so the HUD can tell a running stop from its remaining duration.
 */
public final class ZioTimeStopService {
    private static final int STOP_TICKS = 100;
    private static final int COOLDOWN_TICKS = 600;

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, GenericHenshinMod.MODID);

    public static final DeferredHolder<MobEffect, MobEffect> TIME_STOP_COOLDOWN =
            EFFECTS.register("zio_time_stop_cooldown", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0xD8B040) { });

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/zi_o_ridewatch.png");

    /** Casters whose stop is running, with the level they paused. */
    private static final Map<UUID, Level> ACTIVE = new ConcurrentHashMap<>();

    private ZioTimeStopService() {}

    public static void registerCooldownEffect(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
        NeoForge.EVENT_BUS.addListener(ZioTimeStopService::onPlayerLoggedOut);
    }

    /** A caster who logs out mid-stop lets time run again. */
    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Level level = ACTIVE.remove(event.getEntity().getUUID());
        if (level != null) TimeclockCompat.resumeTime(level);
    }

    /**
     * Declines (false, so the punch route goes on) outside a transformed Zi-O in kick mode,
     * without Timeclock, or while cooling down. A second press during the stop is swallowed.
     */
    public static boolean triggerTimeStop(ServerPlayer player) {
        if (!HenshinConfig.kickMode(player.getUUID()) || !isZioForm(player)) return false;
        if (!TimeclockCompat.isAvailable()) return false;
        if (ACTIVE.containsKey(player.getUUID())) return true;
        if (player.hasEffect(TIME_STOP_COOLDOWN)) return false;
        if (!TimeclockCompat.pauseTime(player.level())) return false;
        player.addEffect(new MobEffectInstance(TIME_STOP_COOLDOWN, STOP_TICKS + COOLDOWN_TICKS, 0, false, false, true));
        ACTIVE.put(player.getUUID(), player.level());
        playSound(player, "zio_time_stop");
        GenericHenshinMod.LOGGER.info("ZioTimeStop: {} stopped time for {}t", player.getName().getString(), STOP_TICKS);
        return true;
    }

    /** Resumes time when the stop has run out, or early when the caster dies or leaves Zi-O. */
    public static void tick(ServerPlayer player) {
        Level level = ACTIVE.get(player.getUUID());
        if (level == null) return;
        if (player.isAlive() && isTimeStopActive(player) && isZioForm(player)) return;
        ACTIVE.remove(player.getUUID());
        TimeclockCompat.resumeTime(level);
        playSound(player, "zio_time_stop_reverse");
        GenericHenshinMod.LOGGER.info("ZioTimeStop: {} time resumed", player.getName().getString());
    }

    /** Client-safe: reads only the effect, which the client mirrors. */
    public static boolean isTimeStopActive(Player player) {
        MobEffectInstance e = player.getEffect(TIME_STOP_COOLDOWN);
        return e != null && e.getDuration() > COOLDOWN_TICKS;
    }

    public static ResourceLocation getSkillIcon(Player player) {
        return isTimeStopActive(player) ? SKILL_ICON : null;
    }

    private static boolean isZioForm(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String name = KrcCompat.getRiderName(belt.getItem());
        return name != null && name.toLowerCase().contains("zi_o") && KrcCompat.isTransformed(player);
    }

    /** The start sound plays forward, the end one is its reversed recording. */
    private static void playSound(ServerPlayer player, String id) {
        if (!HenshinConfig.isTimeStopSoundEnabled()) return;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(GenericHenshinMod.MODID, id)),
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
