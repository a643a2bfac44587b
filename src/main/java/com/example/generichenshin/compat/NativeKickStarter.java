package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;

import net.minecraft.server.level.ServerPlayer;

/**
 * Starts one of KRC's own kick abilities for a caller that has already charged the meter.
 */
public final class NativeKickStarter {
    private NativeKickStarter() {}

    /**
     * Writes the running ability straight into KRC's state, so KRC's tick runs it from its first
     * tick. Unlike KrcCompat.triggerAbility this charges nothing and sets no cooldown. A running
     * KRC ability counts as handled and nothing new starts.
     */
    public static boolean startKick(ServerPlayer player, String abilityId) {
        if (KrcCompat.getAbilityTick(player) > 0) return true;
        boolean ok = KrcCompat.setUsedAbility(player, abilityId) && KrcCompat.setAbilityTick(player, 1);
        if (ok) {
            GenericHenshinMod.LOGGER.info("NativeKickStarter: {} started KRC {}", player.getName().getString(), abilityId);
        } else {
            GenericHenshinMod.LOGGER.warn("NativeKickStarter: {} could not start KRC {}", player.getName().getString(), abilityId);
        }
        return ok;
    }
}
