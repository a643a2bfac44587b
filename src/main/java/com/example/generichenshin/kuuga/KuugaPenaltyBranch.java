/*
 * Replaces a player's first defeat with a form change when the feet slot holds the
 * kamenridercraft:arcle item. HenshinService switches the player to kuuga_growing, and the player
 * gets brief strength and a white particle burst. handleFirstDefeat returns true only when that
 * switch happened; false tells the caller to run the normal penalty. A separate per-player lock
 * window is stored as a wall-clock expiry in a concurrent map keyed by UUID. It is set by
 * applyGrowingLock, read by isInGrowingLock and removed by clearLock, and handleFirstDefeat never
 * touches it.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.service.HenshinService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Kuuga Growing 惩罚分支编排。
 *
 * 当脚部装备为 kamenridercraft:arcle 且第一次吃瘪时，改为：
 *   1. 切换到 kuuga_growing（不脱甲）
 *   2. 给予短暂力量效果并播放白色粒子
 * Growing 锁定窗口由 applyGrowingLock / isInGrowingLock / clearLock 管理。
 */
public final class KuugaPenaltyBranch {

    private KuugaPenaltyBranch() {}

    /**
     * 仅当 belt 是 kuuga 且成功切换到 kuuga_growing 时返回 true；
     * 已处于 kuuga_growing 或出错时返回 false，走普通惩罚流程。
     */
    public static boolean handleFirstDefeat(ServerPlayer player) {
        try {
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !isKuugaBelt(belt.getItem())) {
                return false;
            }
            Item growing = BuiltInRegistries.ITEM.get(ResourceLocation.parse(GROWING_ITEM_ID));
            if (growing == null) {
                return false;
            }
            // 已经是 Growing 形态则不再重复处理
            if (KrcCompat.getFormItem(belt, KrcCompat.getFormSlot(growing)) == growing) {
                return false;
            }
            HenshinService.switchToForm(player, belt, GROWING_ITEM_ID);
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 0, true, false));
            if (player.level() instanceof ServerLevel level) {
                // Spawns 100 particles one block above the player's feet with zero spread and
                // speed 1.0.
                level.sendParticles(sparkForKuuga(), player.getX(), player.getY() + 1.0, player.getZ(), 100, 0.0, 0.0,
                        0.0, 1.0);
            }
            GenericHenshinMod.LOGGER.info("KuugaPenalty: {} \u7b2c\u4e00\u6b21\u5403\u762a -> \u521d\u751f\u5f62\u6001 kuuga_growing\uff08\u4e0d\u8131\u7532\uff0cGrowing \u9501\u5b9a\u5f00\u59cb\uff09",
                    player.getName().getString());
            return true;
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("KuugaPenalty: branch failed, fallback to normal penalty: {}", e.toString());
            return false;
        }
    }

    private static final String GROWING_ITEM_ID = "kamenridercraft:kuuga_growing";
    private static final String ARCLE_BELT_ID = "kamenridercraft:arcle";

    /** playerUUID -> 锁定截至时间戳 */
    private static final Map<UUID, Long> GROWING_LOCK_UNTIL = new ConcurrentHashMap<>();

    // ----- Growing 锁定窗口 -----

    /**
     * 进入 Growing 锁定窗口；持续 lockMillis 毫秒。
     */
    public static void applyGrowingLock(ServerPlayer player, long lockMillis) {
        // For example, lockMillis 5000 sets the expiry to now plus 5000; a later call overwrites
        // it, and zero or negative values are already expired.
        GROWING_LOCK_UNTIL.put(player.getUUID(), System.currentTimeMillis() + lockMillis);
    }

    public static boolean isInGrowingLock(ServerPlayer player) {
        Long until = GROWING_LOCK_UNTIL.get(player.getUUID());
        // Expired entries stay in the map until clearLock removes them; the strict comparison
        // treats the exact expiry instant as unlocked.
        return until != null && until > System.currentTimeMillis();
    }

    public static void clearLock(ServerPlayer player) {
        GROWING_LOCK_UNTIL.remove(player.getUUID());
    }

    // ----- helpers -----

    private static boolean isKuugaBelt(net.minecraft.world.item.Item belt) {
        if (belt == null) return false;
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(belt);
        if (key == null) return false;
        String id = key.toString();
        return ARCLE_BELT_ID.equals(id);
    }

    private static net.minecraft.core.particles.ParticleOptions sparkForKuuga() {
        // White dust (RGB all 1.0) at scale 1.0.
        return new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(1.0f, 1.0f, 1.0f), 1.0f);
    }
}
