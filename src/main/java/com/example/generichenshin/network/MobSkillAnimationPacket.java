/*
 * Carries a mob's network entity id and a skill animation name from server to client; the codec
 * writes and reads the two fields in declaration order.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Plays the named skill animation on the mob with the given entity ID.
 */
public record MobSkillAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {

    public static final Type<MobSkillAnimationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "mob_skill_animation"));

    /**
     * Writes the id as a VarInt, then the name as a length-prefixed UTF-8 string. Reordering these
     * pairs changes the byte layout, so both sides must run the same definition.
     */
    public static final StreamCodec<ByteBuf, MobSkillAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MobSkillAnimationPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, MobSkillAnimationPacket::animationName,
                    MobSkillAnimationPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
