// Stand-in for Minecraft: the server's world: particles and explosions are sent to the players' clients.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public Scoreboard getScoreboard() { return server.getScoreboard(); }

    @Override public Entity getEntity(UUID uuid) { return super.getEntity(uuid); }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    public void tick() {
        tickEntities();
        gameTime++;
    }

    /** Shows count particles spread around the point to every player; the count sent. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sends to every player at any distance and returns the particle count; Minecraft's
        // sendParticles skips players farther than 32 blocks and returns how many players it
        // reached.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(options, false, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count);
        for (ServerPlayer p : players()) p.connection.send(packet);
        return count;
    }

    @Override
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
            float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = super.explode(source, damageSource, calculator, x, y, z, radius, fire, interaction);
        ClientboundExplodePacket packet = new ClientboundExplodePacket(x, y, z, radius);
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 4096) p.connection.send(packet);
        return explosion;
    }
}
