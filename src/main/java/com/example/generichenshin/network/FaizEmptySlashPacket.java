/*
 * Declares the client-to-server signal for a Faiz empty slash as a fieldless record, identified by
 * the generic_henshin:faiz_empty_slash type.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S. Faiz empty-slash trigger. No payload — the sender is known from the
 * networking handler context.
 */
public record FaizEmptySlashPacket() implements CustomPacketPayload {

    public static final Type<FaizEmptySlashPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "faiz_empty_slash"));

    /**
     * StreamCodec.unit writes nothing and every decode yields this same instance, which is enough
     * because the packet's meaning is its type alone.
     */
    public static final StreamCodec<ByteBuf, FaizEmptySlashPacket> STREAM_CODEC =
            StreamCodec.unit(new FaizEmptySlashPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
