/*
 * Carries an entity ID and a tick count from server to client to start a Kuuga stab pose on that
 * entity, under the generic_henshin:kuuga_stab_pose type.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Starts the Kuuga stab pose for the given entity on watching clients,
 * handled by {@link com.example.generichenshin.client.KuugaStabPoseClient}.
 */
public record KuugaStabPosePacket(int entityId, int activeTicks) implements CustomPacketPayload {

    public static final Type<KuugaStabPosePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_stab_pose"));

    /**
     * Both ints are VarInts written entity ID first, then activeTicks; a negative value would take
     * the full five bytes.
     */
    public static final StreamCodec<ByteBuf, KuugaStabPosePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, KuugaStabPosePacket::entityId,
                    ByteBufCodecs.VAR_INT, KuugaStabPosePacket::activeTicks,
                    KuugaStabPosePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
