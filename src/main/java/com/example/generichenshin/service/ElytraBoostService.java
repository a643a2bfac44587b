/*
 * Gives a gliding player a push along their look direction. Outside creative this costs 30
 * ability-meter energy, and it sets a 75-tick shared ability cooldown. Players not fall flying,
 * players wearing a real elytra, and players on a positive cooldown get nothing.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

public final class ElytraBoostService {
    private static final int ENERGY_COST = 30;
    private static final int COOLDOWN_TICKS = 75;

    private ElytraBoostService() {
    }

    public static void tryBoost(ServerPlayer player) {
        try {
            if (!player.isFallFlying()) return;
            if (player.getItemBySlot(EquipmentSlot.CHEST).getItem() == Items.ELYTRA) return;
            if (KrcCompat.getAbilityCooldown(player) > 0) return;
            // The cooldown is checked before the meter, so a boost blocked by cooldown costs no
            // energy. Creative players skip consume entirely.
            if (!player.isCreative() && !AbilityMeterService.consume(player, ENERGY_COST, "ElytraBoost", "boost")) return;

            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
            // The look vector has length 1, so scaling by 2.0 adds up to 2 blocks per tick on top
            // of the current velocity.
            player.setDeltaMovement(player.getDeltaMovement().add(player.getLookAngle().scale(2.0)));
            // hurtMarked makes the server send the changed velocity to the client, which otherwise
            // would not see the push.
            player.hurtMarked = true;

            GenericHenshinMod.LOGGER.info("[ElytraBoost] {} 滑翔推进（-{}能量，冷却{}t）",
                    player.getName().getString(), ENERGY_COST, COOLDOWN_TICKS);
        } catch (Throwable ignored) {
        }
    }
}
