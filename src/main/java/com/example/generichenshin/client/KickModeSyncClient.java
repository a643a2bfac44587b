/*
 * On the main client thread, replaces the local kick-mode flag with the value the server sent, so
 * the client follows the server's state.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.KickModeSyncPacket;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Overwrites the local kick-mode flag with the server's.
 */
public final class KickModeSyncClient {
    private KickModeSyncClient() {
    }

    public static void handle(KickModeSyncPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientGameEvents.setKickModeLocal(p.kickMode()));
    }
}
