/*
 * Keeps a kick card's synced owner, index, prep and broken flags, and on the server runs the
 * card's own lifetime. Each server tick it removes an ownerless card or one whose owner has no
 * active kick, counts fade ticks once the card is broken, and otherwise breaks the card when the
 * owner's box overlaps it after breaking is enabled. The index and prep flag are only stored,
 * synced and saved here. All state goes to NBT, but a reloaded card lives on only if its owner's
 * kick is still running.
 */
package com.example.generichenshin.decade;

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
 * 帝骑骑士踢的全息卡片（Dimension Kick）。位置与朝向全部由 {@link DecadeKickController} 每 tick 设定；
 * 本实体只负责碎卡判定与特效。
 *
 * <p>踢击阶段 {@link #setCanBreak(boolean)} 开启后，召唤者的碰撞箱穿过卡片即碎卡：
 * 粒子爆开，{@link #BREAK_FADE_TICKS} 后移除。没有进行中的踢（如区块重载后）卡片自行移除。</p>
 */
public class DecadeCardEntity extends Entity {
    /** 碎卡后停留（淡出）的 tick 数。 */
    public static final int BREAK_FADE_TICKS = 10;

    /**
     * These values are synced entity data, so clients see what the server sets; of them, only the
     * owner feeds this class's own logic.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(DecadeCardEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> DATA_INDEX =
            SynchedEntityData.defineId(DecadeCardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_PREP =
            SynchedEntityData.defineId(DecadeCardEntity.class, EntityDataSerializers.BOOLEAN);
    /** Synced so the renderer can fade a broken card. */
    private static final EntityDataAccessor<Boolean> DATA_BROKEN =
            SynchedEntityData.defineId(DecadeCardEntity.class, EntityDataSerializers.BOOLEAN);

    /** Server-only: set at kick start, before that the owner passes cards without breaking them. */
    private boolean canBreak;
    /**
     * Server ticks since the card broke; it is not saved, so a card reloaded while broken starts
     * its fade count again at zero.
     */
    private int brokenTicks;

    public DecadeCardEntity(EntityType<?> type, Level level) {
        super(type, level);
        // noPhysics lets the card pass through blocks; noCulling keeps it drawn outside the
        // renderer's usual visibility check.
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Setters write synced data; a null owner is stored as an empty Optional, and getOwnerUUID
     * turns that back into null.
     */
    public void setOwner(UUID owner) { entityData.set(DATA_OWNER, Optional.ofNullable(owner)); }
    public UUID getOwnerUUID() { return entityData.get(DATA_OWNER).orElse(null); }
    public void setCardIndex(int index) { entityData.set(DATA_INDEX, index); }
    public int getCardIndex() { return entityData.get(DATA_INDEX); }
    public void setIsPrepCard(boolean prep) { entityData.set(DATA_PREP, prep); }
    public boolean isPrepCard() { return entityData.get(DATA_PREP); }
    /**
     * canBreak is a plain field, not synced, so only the server's copy decides breaking.
     */
    public void setCanBreak(boolean canBreak) { this.canBreak = canBreak; }
    public boolean isBroken() { return entityData.get(DATA_BROKEN); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults until the spawner sets them; a card left without an owner is discarded on its
        // first server tick.
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_INDEX, 0);
        builder.define(DATA_PREP, false);
        builder.define(DATA_BROKEN, false);
    }

    /** 帝王剑效果：前摇卡出现时沿卡面边框亮起金光，中心一圈闪光。 */
    public void spawnRoyalEffects(ServerLevel level) {
        // The box is anchored at its base, so half the height is added to get the card's centre.
        Vec3 c = position().add(0, getBbHeight() * 0.5, 0);
        // Card plane: the horizontal axis across the card's yaw, and straight up.
        double yaw = Math.toRadians(getYRot());
        // With yaw in radians this is a unit vector; at yaw 0 it points along +X.
        Vec3 across = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        double hw = getBbWidth() * 0.5, hh = getBbHeight() * 0.5;
        // Eleven values of t from -1 to 1 in 0.2 steps, each putting one particle on every edge:
        // 44 END_ROD particles, each corner hit twice.
        for (int i = 0; i <= 10; i++) {
            double t = i / 10.0 * 2 - 1;
            for (Vec3 p : new Vec3[]{
                    c.add(across.scale(t * hw)).add(0, hh, 0), c.add(across.scale(t * hw)).add(0, -hh, 0),
                    c.add(across.scale(hw)).add(0, t * hh, 0), c.add(across.scale(-hw)).add(0, t * hh, 0)}) {
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }
        // Twenty GLOW particles spread by half the card's half-extents around the centre.
        level.sendParticles(ParticleTypes.GLOW, c.x, c.y, c.z, 20, hw * 0.5, hh * 0.5, hw * 0.5, 0.05);
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below runs only on the server; clients just render the synced state.
        if (!(level() instanceof ServerLevel sl)) return;
        UUID owner = getOwnerUUID();
        // The kick state lives only in memory, so a card without a running kick is an orphan.
        if (owner == null || !DecadeKickController.isKickActive(owner)) {
            discard();
            return;
        }
        // A broken card no longer checks collision; with BREAK_FADE_TICKS at 10 it is discarded on
        // the tenth tick after breaking.
        if (isBroken()) {
            if (++brokenTicks >= BREAK_FADE_TICKS) discard();
            return;
        }
        Player p = sl.getPlayerByUUID(owner);
        // Breaking needs the kick-start flag, the owner found in this level, and box overlap; once
        // the broken flag is set, the branch above returns first, so this runs once.
        if (canBreak && p != null && p.getBoundingBox().intersects(getBoundingBox())) {
            entityData.set(DATA_BROKEN, true);
            // Both bursts start at the card's middle height.
            double cy = getY() + getBbHeight() * 0.5;
            sl.sendParticles(ParticleTypes.CRIT, getX(), cy, getZ(), 30, 0.8, 1.2, 0.8, 0.3);
            sl.sendParticles(ParticleTypes.END_ROD, getX(), cy, getZ(), 12, 0.8, 1.2, 0.8, 0.1);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The owner comes back only if it was saved; a card without one is discarded on its next
        // tick.
        if (tag.hasUUID("Owner")) setOwner(tag.getUUID("Owner"));
        setCardIndex(tag.getInt("CardIndex"));
        setIsPrepCard(tag.getBoolean("PrepCard"));
        canBreak = tag.getBoolean("CanBreak");
        entityData.set(DATA_BROKEN, tag.getBoolean("Broken"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        tag.putInt("CardIndex", getCardIndex());
        tag.putBoolean("PrepCard", isPrepCard());
        tag.putBoolean("CanBreak", canBreak);
        tag.putBoolean("Broken", isBroken());
    }

    /**
     * Neither targetable by the crosshair nor shoved by other entities.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
}
