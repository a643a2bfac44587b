// Stand-in for Minecraft: a message from the server to a client.
package net.minecraft.network.protocol;

public interface Packet {
}
