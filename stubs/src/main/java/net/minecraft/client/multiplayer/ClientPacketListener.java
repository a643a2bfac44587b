// Stand-in for Minecraft: the client's end of the connection: sends commands as this client's server player, and
// handles the packets the server sends (chat and action bar, mod payloads, particles, explosions).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Runs the command (without its slash) on the server as this client's player. */
    public void sendCommand(String command) {
        ServerPlayer serverPlayer = minecraft.player.getServerPlayer();
        // The command runs on the server inside this call. In the game, sendCommand only sends a
        // packet, and the server runs the command later.
        serverPlayer.server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command);
    }

    public void handle(Packet packet) {
        ClientLevel level = minecraft.level;
        if (packet instanceof ClientboundSystemChatPacket chat) {
            if (chat.overlay()) minecraft.gui.setOverlayMessage(chat.content(), false);
            else minecraft.gui.addChatMessage(chat.content());
        } else if (packet instanceof ClientboundCustomPayloadPacket custom) {
            NetworkRegistry.handle(custom.payload(), minecraft.player);
        } else if (packet instanceof ClientboundLevelParticlesPacket p && level != null) {
            if (p.count() == 0) {
                level.addParticle(p.particle(), p.overrideLimiter(), p.x(), p.y(), p.z(),
                        p.maxSpeed() * p.xDist(), p.maxSpeed() * p.yDist(), p.maxSpeed() * p.zDist());
                return;
            }
            RandomSource r = level.random;
            for (int i = 0; i < p.count(); i++) {
                level.addParticle(p.particle(), p.overrideLimiter(),
                        p.x() + r.nextGaussian() * p.xDist(), p.y() + r.nextGaussian() * p.yDist(), p.z() + r.nextGaussian() * p.zDist(),
                        r.nextGaussian() * p.maxSpeed(), r.nextGaussian() * p.maxSpeed(), r.nextGaussian() * p.maxSpeed());
            }
        } else if (packet instanceof ClientboundExplodePacket e && level != null) {
            // Only the effects are shown. Unlike the game, the packet's knockback is never added
            // to the player's motion.
            new Explosion(level, null, null, null, e.x(), e.y(), e.z(), e.radius(), false, Level.ExplosionInteraction.NONE).finalizeExplosion(true);
        }
    }
}
