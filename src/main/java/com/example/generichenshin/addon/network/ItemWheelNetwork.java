/*
 * Declares the two item-wheel payloads and registers them under the generic_henshin namespace at
 * version 1. ActionPacket travels from client to server and is handed to ItemWheelService on the
 * server thread. SyncPacket carries the current entries back and is handled by ItemWheelScreen.
 * sendSync builds a SyncPacket from ItemWheelService.getCurrentItems and pushes it to one player.
 */
package com.example.generichenshin.addon.network;

import com.example.generichenshin.addon.ItemWheelService;
import com.example.generichenshin.addon.client.ItemWheelScreen;

import java.util.List;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 道具轮盘网络：客户端动作请求与服务端条目同步。
 */
public final class ItemWheelNetwork {

    private ItemWheelNetwork() {}

    /** C2S: "save", "use", "delete" or "request", with the wheel slot it applies to. */
    public record ActionPacket(String action, int slot) implements CustomPacketPayload {
        public static final Type<ActionPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "item_wheel_action"));

        /**
         * The action string is written as UTF-8 and the slot as a var-int, in that order. Negative
         * slots such as -1 still encode, taking five bytes. A plain ByteBuf is enough because
         * neither field needs registries.
         */
        public static final StreamCodec<ByteBuf, ActionPacket> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, ActionPacket::action,
                        ByteBufCodecs.VAR_INT, ActionPacket::slot,
                        ActionPacket::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S2C: the wheel entries of the current belt and form, in slot order. Stacks need the registry-aware buffer. */
    public record SyncPacket(List<ItemStack> items) implements CustomPacketPayload {
        public static final Type<SyncPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "item_wheel_sync"));

        /**
         * OPTIONAL_STREAM_CODEC also writes empty stacks, so an empty entry keeps its place in the
         * slot order; list() writes the count before the stacks.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPacket> STREAM_CODEC =
                StreamCodec.composite(
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), SyncPacket::items,
                        SyncPacket::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // versioned("1") labels both payload types with version 1; client and server must register
        // the same version for the payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("generic_henshin").versioned("1");
        // The action runs on the server thread, because it changes the player's inventory and the wheel data.
        registrar.playToServer(ActionPacket.TYPE, ActionPacket.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            // Only a server player has wheel data, so any other context is ignored.
            if (ctx.player() instanceof ServerPlayer player) {
                ItemWheelService.handleAction(player, payload.action(), payload.slot());
            }
        }));
        // No enqueueWork here, because handleSync queues its own work onto the client thread.
        registrar.playToClient(SyncPacket.TYPE, SyncPacket.STREAM_CODEC,
                (payload, ctx) -> ItemWheelScreen.handleSync(payload, ctx));
    }

    public static void sendSync(ServerPlayer player) {
        // The list is taken from the player's current belt and form at the moment of sending.
        PacketDistributor.sendToPlayer(player, new SyncPacket(ItemWheelService.getCurrentItems(player)));
    }
}
