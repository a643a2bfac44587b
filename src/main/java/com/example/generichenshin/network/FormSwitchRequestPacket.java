/*
 * Client-to-server payload carrying only the target form id as a string.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: request to switch to the form with the given ID.
 */
public record FormSwitchRequestPacket(String formId) implements CustomPacketPayload {

    /**
     * The id must match on both sides for the payload to be routed.
     */
    public static final Type<FormSwitchRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_request"));

    /**
     * This is one length-prefixed UTF-8 string. Unlike FormListSyncPacket's current form, it has
     * no null-to-empty mapping.
     */
    public static final StreamCodec<ByteBuf, FormSwitchRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, FormSwitchRequestPacket::formId,
                    FormSwitchRequestPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
