package com.example.generichenshin.api;

import net.minecraft.server.level.ServerPlayer;

/**
 * Callback notified on a player's first punch.
 */
@FunctionalInterface
public interface FirstPunchHook {

    /**
     * Called when a player lands their first punch.
     *
     * @param player           the server player dealing the hit
     * @param heavy            true when the heavy chain opens, false for the light one
     */
    void onFirstPunch(ServerPlayer player, boolean heavy);
}
