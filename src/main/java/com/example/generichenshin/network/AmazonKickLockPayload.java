/*
 * Carries one boolean from server to client telling whether the Amazon kick lock is on, under the
 * generic_henshin:amazon_kick_lock type.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Amazon kick lock state.
 */
public record AmazonKickLockPayload(boolean locked)
        implements CustomPacketPayload {

    public static final Type<AmazonKickLockPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "amazon_kick_lock"));

    /**
     * Encodes the single boolean and decodes it straight back into the record constructor; nothing
     * else is on the wire.
     */
    public static final StreamCodec<ByteBuf, AmazonKickLockPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL, AmazonKickLockPayload::locked,
            AmazonKickLockPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
