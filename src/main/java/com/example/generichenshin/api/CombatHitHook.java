package com.example.generichenshin.api;

import net.minecraft.server.level.ServerPlayer;

/**
 * Callback notified on a player's first combat hit.
 */
public interface CombatHitHook {
    /** Called with the player who landed the first combat hit. */
    void onCombatFirstHit(ServerPlayer player);
}
