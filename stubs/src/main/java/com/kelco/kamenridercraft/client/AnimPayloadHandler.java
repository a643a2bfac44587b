// Stand-in for the KRC rider mod: the client side of its animation payload, which records the last animation sent
// for each player.
package com.kelco.kamenridercraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kelco.kamenridercraft.network.payload.AnimPayload;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class AnimPayloadHandler {
    /** Player UUID string to the payload that last started an animation on that player. */
    public static final Map<String, AnimPayload> LAST_ANIMATION = new ConcurrentHashMap<>();

    private AnimPayloadHandler() { }

    public static void handle(AnimPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> LAST_ANIMATION.put(payload.playerUuid(), payload));
    }
}
