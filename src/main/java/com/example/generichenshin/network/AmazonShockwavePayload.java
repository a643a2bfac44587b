/*
 * Sends a shockwave position from server to client as three doubles, under the
 * generic_henshin:amazon_shockwave type.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Amazon shockwave at the given position.
 */
public record AmazonShockwavePayload(double x, double y, double z)
        implements CustomPacketPayload {

    public static final Type<AmazonShockwavePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "amazon_shockwave"));

    /**
     * The fields are written as 8-byte doubles in x, y, z order, 24 bytes in all, and read back in
     * that order; both sides must use the same order or coordinates land in the wrong axis.
     */
    public static final StreamCodec<ByteBuf, AmazonShockwavePayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.DOUBLE, AmazonShockwavePayload::x,
            ByteBufCodecs.DOUBLE, AmazonShockwavePayload::y,
            ByteBufCodecs.DOUBLE, AmazonShockwavePayload::z,
            AmazonShockwavePayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
