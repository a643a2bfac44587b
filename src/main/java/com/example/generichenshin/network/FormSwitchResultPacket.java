/*
 * Server-to-client reply to a form switch request: a success flag and a text message.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: whether a form switch succeeded, and the message shown when it did not.
 */
public record FormSwitchResultPacket(boolean success, String message) implements CustomPacketPayload {

    public static final Type<FormSwitchResultPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_result"));

    /**
     * The boolean is encoded first, then the string. Reordering these pairs changes the byte
     * layout on both sides. The message has no null mapping, so a string is needed even on
     * success.
     */
    public static final StreamCodec<ByteBuf, FormSwitchResultPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, FormSwitchResultPacket::success,
                    ByteBufCodecs.STRING_UTF8, FormSwitchResultPacket::message,
                    FormSwitchResultPacket::new);

    /**
     * Returns the shared TYPE, which ties instances to STREAM_CODEC.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
