/*
 * Server-to-client payload carrying a single boolean.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: the player's kick mode as the server keeps it.
 */
public record KickModeSyncPacket(boolean kickMode) implements CustomPacketPayload {

    /**
     * The id must match between client and server registration.
     */
    public static final Type<KickModeSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "kick_mode_sync"));

    /**
     * The whole payload is one boolean on the wire.
     */
    public static final StreamCodec<ByteBuf, KickModeSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, KickModeSyncPacket::kickMode,
                    KickModeSyncPacket::new);

    /**
     * Returns the shared TYPE, so the network layer encodes this payload with STREAM_CODEC.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
