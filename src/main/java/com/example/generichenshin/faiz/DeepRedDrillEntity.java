/*
 * Runs a crimson drill effect on the server that follows one living target. Each tick it places
 * the drill between the target and its owner and emits a three-strand spiral; after onKickHit it
 * closes that gap to zero over DRILL_TICKS and bursts. setup must follow spawning, because a drill
 * with no target is discarded on its first tick. Only the triggered flag is synced; owner, target
 * and tick counters live on the server and in save data.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 深红电钻（Crimson Smash 的红色锥形光束）。锁定目标后悬停在目标面向召唤者的一侧
 * {@link #HOVER_DIST} 格处；骑士踢命中时 {@link #onKickHit} 触发一次：在目标身上打出 Φ 符号，
 * 随后 {@link #DRILL_TICKS} tick 内旋入目标并消散。未触发时 {@link #MAX_LIFE} tick 后消失。
 */
public class DeepRedDrillEntity extends Entity {
    /** Distance from the target's centre toward the owner; inside the 2-block search of the kick. */
    public static final double HOVER_DIST = 1.2;
    /** 未触发时的寿命：覆盖 555 踢从起跳到结束（tick 20~85）。 */
    private static final int MAX_LIFE = 100;
    /**
     * The hover distance shrinks linearly to zero over this many ticks after the hit.
     */
    private static final int DRILL_TICKS = 10;
    private static final Vector3f CRIMSON = new Vector3f(1.0f, 34 / 255.0f, 34 / 255.0f);

    /** Synced so the renderer can show the drilling phase. */
    private static final EntityDataAccessor<Boolean> DATA_TRIGGERED =
            SynchedEntityData.defineId(DeepRedDrillEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Owner and target are server-side fields, not synced, so clients know only the triggered
     * flag.
     */
    private UUID ownerUUID;
    private UUID targetUUID;
    /**
     * Ticks since spawn on the server; saved, so MAX_LIFE and drill progress survive a reload.
     */
    private int lifeTicks;
    private int triggerTick;

    public DeepRedDrillEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Call this before the first server tick, or the missing target gets the drill discarded at
     * once.
     */
    public void setup(UUID owner, UUID target) {
        this.ownerUUID = owner;
        this.targetUUID = target;
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public UUID getTargetUUID() { return targetUUID; }
    public boolean isTriggered() { return entityData.get(DATA_TRIGGERED); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TRIGGERED, false);
    }

    /** 骑士踢命中锁定目标：只触发一次，打出 Φ 符号并开始钻入。 */
    public void onKickHit(ServerLevel level, ServerPlayer player) {
        // Later hits return here, so the symbol and the drill start happen once.
        if (isTriggered()) return;
        entityData.set(DATA_TRIGGERED, true);
        // Recording lifeTicks lets tick measure drill progress as lifeTicks minus triggerTick.
        triggerTick = lifeTicks;
        // The symbol needs the target loaded as a LivingEntity; if it is not, the drill is still
        // marked triggered and tick removes it.
        if (targetUUID != null && level.getEntity(targetUUID) instanceof LivingEntity target) {
            FaizKickParticles.spawnHitSymbol(level, target, player.getLookAngle());
        }
        GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 深红电钻触发", player.getName().getString());
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        // The counter rises before the checks, so with MAX_LIFE 100 an untriggered drill is
        // discarded on its hundredth server tick.
        lifeTicks++;
        // Lost target (dead, unloaded, or never set after a reload) or an unused drill: gone.
        if (targetUUID == null || !(sl.getEntity(targetUUID) instanceof LivingEntity target) || !target.isAlive()
                || (!isTriggered() && lifeTicks >= MAX_LIFE)) {
            discard();
            return;
        }
        // Only a player in this level counts as the owner; otherwise the fallback direction below
        // applies.
        Player owner = ownerUUID == null ? null : sl.getPlayerByUUID(ownerUUID);
        Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // Horizontal direction from the owner to the target; the target's look when the owner is gone.
        Vec3 from = owner != null ? owner.position() : target.position().add(target.getLookAngle());
        // Only the horizontal part is kept: an owner at (0, y, 0) and a target at (3, y, 4) give
        // dir (0.6, 0, 0.8).
        Vec3 dir = new Vec3(target.getX() - from.x, 0, target.getZ() - from.z).normalize();
        // Vec3.normalize returns the ZERO constant for a near-zero vector, as when owner and
        // target share x and z, so this identity test catches it.
        if (dir == Vec3.ZERO) dir = new Vec3(0, 0, 1);
        double dist = HOVER_DIST;
        if (isTriggered()) {
            int drilled = lifeTicks - triggerTick;
            if (drilled >= DRILL_TICKS) {
                sl.sendParticles(new DustParticleOptions(CRIMSON, 1.2F), centre.x, centre.y, centre.z, 30, 0.4, 0.4, 0.4, 0.1);
                sl.sendParticles(ParticleTypes.EXPLOSION, centre.x, centre.y, centre.z, 1, 0, 0, 0, 0);
                discard();
                return;
            }
            // A linear approach: 5 ticks into drilling, dist is 1.2 * (1 - 5/10) = 0.6 blocks.
            dist = HOVER_DIST * (1.0 - (double) drilled / DRILL_TICKS);
        }
        // The drill sits dist blocks back from the target's centre, toward the owner.
        Vec3 pos = centre.subtract(dir.scale(dist));
        // moveTo takes a base position, so half the drill's height is subtracted; the yaw
        // atan2(-x, z), in degrees, turns it to face along dir.
        moveTo(pos.x, pos.y - getBbHeight() * 0.5, pos.z, (float) Math.toDegrees(Math.atan2(-dir.x, dir.z)), 0f);
        // A red spiral around the drill axis.
        double a = lifeTicks * 0.8;
        // dir turned a quarter turn in the horizontal plane; with straight up it spans the circle
        // around the drill axis.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Three strands a third of a turn apart on a circle of radius 0.35, with the phase
        // advancing 0.8 radians a tick.
        for (int i = 0; i < 3; i++) {
            double ang = a + i * (Math.PI * 2 / 3);
            Vec3 p = pos.add(side.scale(Math.cos(ang) * 0.35)).add(0, Math.sin(ang) * 0.35, 0);
            sl.sendParticles(new DustParticleOptions(CRIMSON, 0.8F), p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing owner or target stays null, and a drill without a target is discarded on its
        // next tick.
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        if (tag.hasUUID("Target")) targetUUID = tag.getUUID("Target");
        lifeTicks = tag.getInt("LifeTicks");
        triggerTick = tag.getInt("TriggerTick");
        // The triggered flag returns together with both counters, so a reloaded drill resumes
        // drilling where it stopped.
        entityData.set(DATA_TRIGGERED, tag.getBoolean("Triggered"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (targetUUID != null) tag.putUUID("Target", targetUUID);
        tag.putInt("LifeTicks", lifeTicks);
        tag.putInt("TriggerTick", triggerTick);
        tag.putBoolean("Triggered", isTriggered());
    }

    /**
     * Neither targetable by the crosshair nor shoved by other entities.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
}
