/*
 * When a player wearing one of three recognised drivers in the feet slot loses a first fight,
 * handleFirstDefeat switches them into the form of that driver's cell vial instead of the normal
 * penalty. It also grants brief boosts and sprays coloured dust. A false result, from any
 * unmatched case or any thrown error, tells the caller to apply its normal penalty. A separate
 * per-player lock is kept as an expiry time in a concurrent map: applyOriginLock sets it,
 * isInOriginLock reads it and clearLock removes it, and handleFirstDefeat never sets it.
 */
package com.example.generichenshin.amazon;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.service.HenshinService;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class AmazonPenaltyBranch {

    /**
     * Values are absolute wall-clock expiry times in milliseconds; expired entries stay until
     * clearLock or a later applyOriginLock replaces them.
     */
    private static final Map<UUID, Long> ORIGIN_LOCK_UNTIL = new ConcurrentHashMap<>();

    private AmazonPenaltyBranch() {}

    public static boolean handleFirstDefeat(ServerPlayer player) {
        try {
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;

            String vialIdStr = vialIdForBelt(belt);
            if (vialIdStr == null) return false;

            Item vial = BuiltInRegistries.ITEM
                    .get(ResourceLocation.parse(vialIdStr));
            if (vial == null) return false;

            var slot = KrcCompat.getFormSlot(vial);
            Item currentForm = KrcCompat.getFormItem(belt, slot);
            // Already in the vial's form, so the defeat is not absorbed again and the caller falls
            // back.
            if (currentForm == vial) return false;

            HenshinService.switchToForm(player, belt, vialIdStr);
            // Each effect lasts 40 ticks; amplifier 2 gives level three, amplifier 1 gives level
            // two.
            player.addEffect(new MobEffectInstance(EffectCore.PUNCH, 40, 2, true, false));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, true, false));
            player.addEffect(new MobEffectInstance(MobEffects.JUMP, 40, 1, true, false));

            if (player.level() instanceof ServerLevel sl) {
                // Spawns 100 particles one block above the feet with zero spread and speed 1.0.
                sl.sendParticles(sparkForBelt(belt),
                        player.getX(), player.getY() + 1.0, player.getZ(),
                        100, 0, 0, 0, 1.0);
            }

            GenericHenshinMod.LOGGER.info("AmazonPenalty: {} 第一次吃瘪 -> Origin 形态 {}（不脱甲，Origin 锁定开始）",
                    player.getName().getString(), vialIdStr);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("AmazonPenalty: branch failed, fallback to normal penalty: {}", t.toString());
            return false;
        }
    }

    public static void applyOriginLock(ServerPlayer p, long durationMs) {
        // For example, durationMs 5000 at time T stores T+5000, overwriting any earlier expiry.
        ORIGIN_LOCK_UNTIL.put(p.getUUID(), System.currentTimeMillis() + durationMs);
    }

    public static boolean isInOriginLock(ServerPlayer p) {
        Long until = ORIGIN_LOCK_UNTIL.get(p.getUUID());
        // The comparison is strict, so at exactly the stored millisecond the lock already reads as
        // off.
        return until != null && until > System.currentTimeMillis();
    }

    public static void clearLock(ServerPlayer p) {
        ORIGIN_LOCK_UNTIL.remove(p.getUUID());
    }

    private static String vialIdForBelt(ItemStack belt) {
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(belt.getItem());
        if (rl == null) return null;
        // Only the id path is matched and its namespace is ignored; any other belt gives null.
        return switch (rl.getPath()) {
            case "amazons_driver_alpha" -> "kamenridercraft:alpha_amazon_cell_vial";
            case "amazons_driver_omega" -> "kamenridercraft:omega_amazon_cell_vial";
            case "amazons_driver_sigma" -> "kamenridercraft:sigma_amazon_cell_vial";
            default -> null;
        };
    }

    private static net.minecraft.core.particles.ParticleOptions sparkForBelt(ItemStack belt) {
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(belt.getItem());
        String path = rl == null ? "" : rl.getPath();
        // Sigma and unknown belts share the grey default.
        return switch (path) {
            case "amazons_driver_alpha" -> new DustParticleOptions(new Vector3f(1.0f, 0.1f, 0.1f), 1.0f);
            case "amazons_driver_omega" -> new DustParticleOptions(new Vector3f(0.1f, 1.0f, 0.1f), 1.0f);
            default -> new DustParticleOptions(new Vector3f(0.6f, 0.6f, 0.6f), 1.0f);
        };
    }
}
