// Stand-in for Minecraft: the server's end of a player's connection. Packets go to the client joined to it, if any.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private Consumer<Packet> client = packet -> { };

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** Joins the client's end, which receives every packet sent from now on. */
    public void setClient(Consumer<Packet> client) { this.client = client; }

    public void send(Packet packet) { client.accept(packet); }
}
