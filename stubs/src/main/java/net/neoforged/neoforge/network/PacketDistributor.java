// Stand-in for NeoForge: sends payloads. To a player: through its connection to the client; to the server: straight
// to the server handler, as the server player this client plays.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(new ClientboundCustomPayloadPacket(NetworkRegistry.transmit(payload, true)));
        for (CustomPacketPayload p : payloads) player.connection.send(new ClientboundCustomPayloadPacket(NetworkRegistry.transmit(p, true)));
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : level.players()) sendToPlayer(p, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer any = NetworkRegistry.serverPlayerOfClient();
        if (any != null) for (ServerPlayer p : any.server.getPlayerList().getPlayers()) sendToPlayer(p, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // This sends to every player in the entity's server level, not only to those tracking the
        // entity as NeoForge does; an entity in a client level reaches no one.
        if (entity.level() instanceof ServerLevel sl) sendToPlayersInDimension(sl, payload, payloads);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player = NetworkRegistry.serverPlayerOfClient();
        if (player == null) throw new IllegalStateException("No server to send " + payload.type().id() + " to");
        NetworkRegistry.handle(NetworkRegistry.transmit(payload, false), player);
        for (CustomPacketPayload p : payloads) NetworkRegistry.handle(NetworkRegistry.transmit(p, false), player);
    }

    private PacketDistributor() { }
}
