/*
 * Declares the client-to-server signal for an Agito empty slash as a record with no fields,
 * identified by the generic_henshin:agito_empty_slash type.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S. Agito empty-slash trigger; carries no data.
 */
public record AgitoEmptySlashPacket() implements CustomPacketPayload {

    public static final Type<AgitoEmptySlashPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "agito_empty_slash"));

    /**
     * StreamCodec.unit writes no bytes and decodes to this one shared instance, which works
     * because the record holds no state.
     */
    public static final StreamCodec<ByteBuf, AgitoEmptySlashPacket> STREAM_CODEC =
            StreamCodec.unit(new AgitoEmptySlashPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
