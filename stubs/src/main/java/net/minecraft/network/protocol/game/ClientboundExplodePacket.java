// Stand-in for Minecraft: an explosion the server set off, for the client to show.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundExplodePacket(double x, double y, double z, float radius) implements Packet {
}
