/*
 * Carries a single form ID from client to server asking for that form to be deleted, under the
 * generic_henshin:form_delete_request type.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: request to delete the form with the given ID.
 */
public record FormDeleteRequestPacket(String formId) implements CustomPacketPayload {

    public static final Type<FormDeleteRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_delete_request"));

    /**
     * The form ID travels as a length-prefixed UTF-8 string and is decoded straight into the
     * record; an empty string is sent as-is and is left to the server handler.
     */
    public static final StreamCodec<ByteBuf, FormDeleteRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, FormDeleteRequestPacket::formId,
                    FormDeleteRequestPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
