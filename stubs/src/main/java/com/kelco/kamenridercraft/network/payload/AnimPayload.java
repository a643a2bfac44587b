// Stand-in for the KRC rider mod: the server-to-client payload that plays a named animation on a player.
package com.kelco.kamenridercraft.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AnimPayload(String anim, String kind, boolean loop, String playerUuid) implements CustomPacketPayload {
    public static final Type<AnimPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "anim"));

    public static final StreamCodec<ByteBuf, AnimPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        ByteBufCodecs.STRING_UTF8.encode(buf, p.anim);
        ByteBufCodecs.STRING_UTF8.encode(buf, p.kind);
        buf.writeBoolean(p.loop);
        ByteBufCodecs.STRING_UTF8.encode(buf, p.playerUuid);
    }, buf -> new AnimPayload(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readBoolean(),
            ByteBufCodecs.STRING_UTF8.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
