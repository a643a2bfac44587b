/*
 * Carries a player's network entity id and an animation name from server to clients; the codec
 * writes and reads the two fields in declaration order.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Plays the named player animation on the player with the given entity ID.
 */
public record PlayerAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {

    public static final Type<PlayerAnimationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "player_animation"));

    /**
     * Writes the id as a VarInt, then the name as a length-prefixed UTF-8 string. The id is the
     * per-session entity id, not the player's UUID, so it only resolves on clients that track that
     * entity.
     */
    public static final StreamCodec<ByteBuf, PlayerAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PlayerAnimationPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, PlayerAnimationPacket::animationName,
                    PlayerAnimationPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
