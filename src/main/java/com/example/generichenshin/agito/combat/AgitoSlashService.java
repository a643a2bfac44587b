/*
 * Turns an attack by a transformed Agito player holding one of four recognized kamenridercraft
 * weapons into a slash wave entity. There are two entry points: the post-damage event handler for
 * hits and handleEmptySlash for swings at air. Both check form and weapon, then call trySlash,
 * which spends energy, starts the per-player cooldown, picks a colour tier from the belt's form id
 * and the held weapons, and spawns the wave at once or after a delay. Cooldown end times live in a
 * concurrent map keyed by player UUID until clear removes an entry, and install must run for hits
 * to be handled.
 */
package com.example.generichenshin.agito.combat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.combat.entity.AgitoSlashWaveEntity;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.service.AbilityMeterService;
import com.example.generichenshin.service.DelayedTaskService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** 亚极陀手持专属武器击中目标或挥空时，按形态与武器生成 {@link AgitoSlashWaveEntity} 剑气；带能量消耗与冷却。 */
public final class AgitoSlashService {
    private AgitoSlashService() {}

    private static final double ENERGY_COST = 75;
    /**
     * Measured in game ticks: 30 × 20 = 600, added to the level's game time when a slash is paid
     * for.
     */
    private static final long COOLDOWN_TICKS = 30 * 20L;        // 30s
    private static final int DUAL_SLASH_DELAY_TICKS = 5;        // 三位一体双持的上下层间隔

    /**
     * Maps each player UUID to the game time at which their next slash is allowed; entries are
     * removed only by clear.
     */
    private static final Map<UUID, Long> SLASH_CD = new ConcurrentHashMap<>();
    private static volatile boolean installed = false;

    public static void install() {
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.register(AgitoSlashService.class);
        GenericHenshinMod.LOGGER.info("AgitoSlash: 亚极陀专属武器斩击服务已注册");
    }

    /** 玩家击中目标（LivingDamageEvent.Post，玩家为 attacker）→ 释放剑气。 */
    @SubscribeEvent
    public static void onAttackHit(LivingDamageEvent.Post event) {
        var src = event.getSource();
        Entity attacker = null;
        // The player may be the source's causing entity or its direct entity, with the causing
        // entity checked first; any other attacker ends the handler.
        if (src.getEntity() instanceof ServerPlayer sp) attacker = sp;
        else if (src.getDirectEntity() instanceof ServerPlayer sp) attacker = sp;
        if (!(attacker instanceof ServerPlayer sp)) return;
        if (!isAgitoForm(sp)) return;
        // A null id means neither hand holds one of the four recognized weapons.
        if (agitoWeaponId(sp) == null) return;
        trySlash(sp);
    }

    /** 左键空气的入口。
     *  击空不会触发 LivingDamageEvent，但应该和命中一样触发剑气。 */
    public static boolean handleEmptySlash(ServerPlayer player) {
        if (!isAgitoForm(player)) return false;
        if (agitoWeaponId(player) == null) return false;
        trySlash(player);
        return true;
    }

    private static void trySlash(ServerPlayer player) {
        // Energy and cooldown are spent before form and weapon are matched, so a slash that ends
        // in the mismatch branch below still costs 75 energy and starts the cooldown.
        if (!checkAndConsume(player)) return;
        ServerLevel level = player.serverLevel();
        String form = currentFormId(player);
        // A null form id becomes the empty string, so every form flag is false and the mismatch
        // log is reached; matching is by substring on the lower-cased id.
        String f = form == null ? "" : form.toLowerCase();
        boolean flameForm = f.contains("agito_flame");
        boolean stormForm = f.contains("agito_storm");
        boolean trinityForm = f.contains("agito_trinity");
        boolean burningForm = f.contains("agito_burning");
        boolean shiningForm = f.contains("agito_shining");

        boolean hasFlame = hasWeapon(player, "flame_saber");
        boolean hasStorm = hasWeapon(player, "storm_halberd");
        boolean hasShining = hasWeapon(player, "shining_caliber");
        boolean hasShiningSummoned = hasWeapon(player, "shining_caliber_summoned");

        GenericHenshinMod.LOGGER.info("AgitoSlash: {} 斩击触发 form={} flameWeapon={} stormWeapon={} shiningWeapon={} shiningSummonedWeapon={}",
                player.getName().getString(), form, hasFlame, hasStorm, hasShining, hasShiningSummoned);

        // Trinity is checked first and always returns. Holding both flame_saber and storm_halberd
        // gives a tier 0 wave now and a tier 1 wave 5 ticks later; only a shining weapon gives
        // tier 2; no matching weapon spawns nothing and logs nothing.
        if (trinityForm) {
            if (hasFlame && hasStorm) {
                spawnWave(player, level, 0);
                scheduleWave(player, level, 1, DUAL_SLASH_DELAY_TICKS);
            } else if (hasFlame)      spawnWave(player, level, 0);
            else if (hasStorm)        spawnWave(player, level, 1);
            else if (hasShining || hasShiningSummoned) spawnWave(player, level, 2);
            return;
        }
        // Outside Trinity each form needs its own weapon: burning with either shining weapon gives
        // tier 3, shining gives tier 2.
        if (flameForm && hasFlame) { spawnWave(player, level, 0); return; }
        if (stormForm && hasStorm) { spawnWave(player, level, 1); return; }
        if (burningForm && (hasShining || hasShiningSummoned)) { spawnWave(player, level, 3); return; }
        if (shiningForm && (hasShining || hasShiningSummoned)) { spawnWave(player, level, 2); return; }
        GenericHenshinMod.LOGGER.info("AgitoSlash: {} 形态与武器不匹配，不生成剑气 form={}", player.getName().getString(), form);
    }

    private static void spawnWave(ServerPlayer player, ServerLevel level, int colorTier) {
        level.addFreshEntity(new AgitoSlashWaveEntity(GenericHenshinMod.AGITO_SLASH_WAVE.get(), level, player,
                player.getLookAngle(), colorTier));
    }

    private static void scheduleWave(ServerPlayer player, ServerLevel level, int colorTier, int delayTicks) {
        // The delayed wave takes the player's look direction when it runs, not at slash time, and
        // is skipped if the player was removed or died in between.
        DelayedTaskService.schedule(level.getServer(), delayTicks, () -> {
            if (player.isRemoved() || !player.isAlive()) return;
            spawnWave(player, level, colorTier);
        });
    }

    private static boolean checkAndConsume(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long until = SLASH_CD.get(player.getUUID());
        // Example: a slash paid at game time 1000 stores 1600; a try at 1599 is rejected, one at
        // 1600 proceeds.
        if (until != null && now < until) {
            GenericHenshinMod.LOGGER.info("AgitoSlash: [energy] REJECT cooldown until={} now={}", until, now);
            return false;
        }
        // If the meter refuses, no cooldown is recorded, so the player may try again at once.
        if (!AbilityMeterService.consume(player, ENERGY_COST, "AgitoSlash", "slash")) return false;
        SLASH_CD.put(player.getUUID(), now + COOLDOWN_TICKS);
        return true;
    }

    private static boolean isAgitoForm(ServerPlayer player) {
        try {
            // Requires the compat layer to be initialized, the player transformed, and a belt item
            // in the feet slot.
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String rider = KrcCompat.getRiderName(belt.getItem());
            if (rider == null) return false;
            String lower = rider.toLowerCase();
            // An Agito rider counts directly; a Decade rider counts only while its current form id
            // contains agito. Any exception from the compat calls counts as not Agito.
            if (lower.contains("agito")) return true;
            if (!lower.contains("decade")) return false;
            String form = currentFormId(player);
            return form != null && form.toLowerCase().contains("agito");
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("AgitoSlash: form check failed: {}", t.toString());
            return false;
        }
    }

    private static String agitoWeaponId(ServerPlayer player) {
        String mh = weaponId(player.getMainHandItem());
        if (mh != null) return mh;
        return weaponId(player.getOffhandItem());
    }

    private static boolean hasWeapon(ServerPlayer player, String target) {
        // Unlike agitoWeaponId, which prefers the main hand, both hands are checked, which lets
        // Trinity see flame_saber and storm_halberd at once.
        return target.equals(weaponId(player.getMainHandItem()))
                || target.equals(weaponId(player.getOffhandItem()));
    }

    private static String weaponId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        var item = stack.getItem();
        if (item == krcItem("flame_saber")) return "flame_saber";
        if (item == krcItem("storm_halberd")) return "storm_halberd";
        if (item == krcItem("shining_caliber")) return "shining_caliber";
        if (item == krcItem("shining_caliber_summoned")) return "shining_caliber_summoned";
        return null;
    }

    /** 直接从 Registry 按 ID 查 kamenridercraft 物品。 */
    private static Item krcItem(String name) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", name));
    }

    private static String currentFormId(ServerPlayer player) {
        try {
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return null;
            List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
            // Scans form slots 0 to 5 and returns the first id that is neither empty nor one of
            // the belt's base form ids; a slot that throws is skipped, and no such id yields null.
            for (int i = 0; i < 6; i++) {
                try {
                    String formId = KrcCompat.getFormItemId(belt, i);
                    if (formId == null || formId.isEmpty() || base.contains(formId)) continue;
                    return formId;
                } catch (Throwable ignored) {}
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** 清除玩家的斩击冷却 */
    public static void clear(UUID playerId) {
        SLASH_CD.remove(playerId);
    }
}
