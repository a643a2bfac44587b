/*
 * Carries one empty-hand combo click from client to server as a single integer; the codec turns
 * the action into a VarInt and back into the record.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: an empty-hand combo click; 0 is a light (left) click, anything else a heavy (right) click.
 */
public record MightyCombatPacket(int action) implements CustomPacketPayload {

    /**
     * The id generic_henshin:mighty_combat is what pairs this payload with its handler on both
     * sides, so changing it breaks the link.
     */
    public static final Type<MightyCombatPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "mighty_combat"));

    /**
     * A VarInt spends one byte on small values such as 0 and 1; decoding rebuilds the record
     * through its canonical constructor.
     */
    public static final StreamCodec<ByteBuf, MightyCombatPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MightyCombatPacket::action,
                    MightyCombatPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
