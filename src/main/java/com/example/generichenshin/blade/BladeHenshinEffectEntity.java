/*
 * A server-driven effect entity. Each tick it re-places itself along its owner's facing, at a
 * distance that shrinks until it passes through the owner and ends behind them. It discards itself
 * when the owner is missing or dead, or when blade's lockTicks is reached. The owner UUID is
 * synced entity data so clients can read it, while the age counter is counted only on the server
 * and is saved together with the owner.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.config.HenshinTimingConfig;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 剑变身的卡牌光门（Orichalcum Element）。出现在召唤者正前方 {@link #START_DIST} 格处，面向召唤者，
 * 随召唤者移动并匀速靠近，在盔甲出现的那一刻（blade 的 armorAppearTick）穿过身体，
 * 到 lockTicks 时消失。
 */
public class BladeHenshinEffectEntity extends Entity {
    private static final double START_DIST = 2.0;

    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(BladeHenshinEffectEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    private int lifeTicks;

    public BladeHenshinEffectEntity(EntityType<?> type, Level level) {
        super(type, level);
        // noPhysics lets it overlap the owner's body as it passes through; noCulling keeps it
        // drawn even when its small box is outside the view.
        this.noPhysics = true;
        this.noCulling = true;
    }

    public void setup(UUID owner) {
        entityData.set(DATA_OWNER, Optional.ofNullable(owner));
    }

    public UUID getOwnerUUID() { return entityData.get(DATA_OWNER).orElse(null); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, Optional.empty());
    }

    @Override
    public void tick() {
        super.tick();
        // Clients do nothing here; age counting and movement run only on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        lifeTicks++;
        // Timing is read every tick, so changed blade timing applies to a gate already in flight.
        HenshinTimingConfig.RiderTiming timing = HenshinTimingConfig.rider("blade");
        Player owner = getOwnerUUID() == null ? null : sl.getPlayerByUUID(getOwnerUUID());
        // lifeTicks is already 1 on the first tick, so the gate is placed on ticks 1 to lockTicks
        // - 1; a lockTicks of 1 or less discards it on its first tick.
        if (owner == null || !owner.isAlive() || lifeTicks >= timing.lockTicks()) {
            discard();
            return;
        }
        // Distance shrinks linearly to 0 at armorAppearTick, then goes negative: the gate passes
        // through and ends behind the owner (defaults 32 and 48 ticks: 2.0 → 0 → -1.0).
        double dist = START_DIST * (1.0 - (double) lifeTicks / Math.max(1, timing.armorAppearTick()));
        Vec3 fwd = Vec3.directionFromRotation(0f, owner.getYRot());
        // Adding 180° to the owner's yaw turns the gate to face back toward the owner.
        moveTo(owner.getX() + fwd.x * dist, owner.getY(), owner.getZ() + fwd.z * dist, owner.getYRot() + 180f, 0f);
        // Two END_ROD particles per tick, scattered up to 40% of the box size in each axis around
        // its centre.
        sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + getBbHeight() * 0.5, getZ(), 2,
                getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0.0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Save data restores owner and age, so a reloaded gate resumes where it was; a missing
        // LifeTicks reads as 0.
        if (tag.hasUUID("Owner")) setup(tag.getUUID("Owner"));
        lifeTicks = tag.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        tag.putInt("LifeTicks", lifeTicks);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
}
