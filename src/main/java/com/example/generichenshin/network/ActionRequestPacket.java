/*
 * Client-to-server payload made of a single action-name string.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: a key action by name ("transform", "save", "kickmode", "punch", "kick", "elytra_boost", the card summons).
 */
public record ActionRequestPacket(String action) implements CustomPacketPayload {

    /**
     * This id must be registered the same way on client and server, or the payload is not
     * recognised.
     */
    public static final Type<ActionRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "action_request"));

    /**
     * The wire format is one length-prefixed UTF-8 string, limited by STRING_UTF8's maximum
     * length.
     */
    public static final StreamCodec<ByteBuf, ActionRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ActionRequestPacket::action,
                    ActionRequestPacket::new);

    /**
     * The network layer uses this type to pick STREAM_CODEC when sending.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
