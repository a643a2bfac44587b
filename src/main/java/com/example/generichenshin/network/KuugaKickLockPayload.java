/*
 * Tells clients, per player entity ID, whether that player's Kuuga kick lock is on, under the
 * generic_henshin:kuuga_kick_lock type.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Kuuga kick lock state for the player with the given entity ID.
 */
public record KuugaKickLockPayload(int playerId, boolean locked) implements CustomPacketPayload {

    public static final Type<KuugaKickLockPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_kick_lock"));

    /**
     * The player ID is written as a VarInt, so small IDs take one byte, followed by the boolean;
     * decoding reads them in that same order.
     */
    public static final StreamCodec<ByteBuf, KuugaKickLockPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,  KuugaKickLockPayload::playerId,
                    ByteBufCodecs.BOOL,     KuugaKickLockPayload::locked,
                    KuugaKickLockPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
