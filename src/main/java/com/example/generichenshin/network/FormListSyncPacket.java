package com.example.generichenshin.network;

import java.util.List;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: the player's form list and current form. The server may send a null current form; it travels as "" and
 * the client treats both as unknown.
 */
public record FormListSyncPacket(List<String> forms, String current) implements CustomPacketPayload {

    public static final Type<FormListSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_list_sync"));

    public static final StreamCodec<ByteBuf, FormListSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), FormListSyncPacket::forms,
                    ByteBufCodecs.STRING_UTF8.map(s -> s, s -> s == null ? "" : s), FormListSyncPacket::current,
                    FormListSyncPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
