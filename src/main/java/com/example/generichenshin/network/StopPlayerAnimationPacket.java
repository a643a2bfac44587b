/*
 * Carries only a player's network entity id from server to clients, to end whatever player
 * animation is running on that entity.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Stops the player animation playing on the player with the given entity ID.
 */
public record StopPlayerAnimationPacket(int entityId) implements CustomPacketPayload {

    public static final Type<StopPlayerAnimationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "stop_player_animation"));

    /**
     * The payload holds only the VarInt id; no animation name is sent.
     */
    public static final StreamCodec<ByteBuf, StopPlayerAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StopPlayerAnimationPacket::entityId,
                    StopPlayerAnimationPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
