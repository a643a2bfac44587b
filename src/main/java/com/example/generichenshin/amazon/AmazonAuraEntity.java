/*
 * Short-lived effect entity that follows one player and exists only to be drawn. Each server tick
 * it looks up the owner from a synced UUID. It is discarded when the owner is offline or dead, or
 * when its life counter reaches the limit; otherwise it snaps to 0.2 blocks above the owner's feet
 * and takes the owner's yaw. Owner and color live in synced data so the client renderer can read
 * them.
 */
package com.example.generichenshin.amazon;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * <p>Amazon 变身气焰特效实体（服务端权威，客户端纯渲染）。</p>
 *
 * <p>生命周期：变身时 spawn → 服务端每 tick 强制对齐玩家位置/朝向 → 存活 {@link #MAX_LIFE} tick
 * （~3 秒）后 {@link #discard()}；owner 不在线或死亡时立即移除。</p>
 *
 * <p>渲染通过 {@link AmazonAuraRenderer} 完成，实体持有 owner UUID、气焰颜色和生命周期计数；
 * 颜色在 spawn 前确定并同步给客户端。</p>
 */
public class AmazonAuraEntity extends Entity {

    /** 气焰存活 ticks（60 = 3 秒）。 */
    private static final int MAX_LIFE = 60;

    /**
     * Empty until setup is called; an empty owner makes the server discard the entity on its first
     * tick.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(AmazonAuraEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /** 气焰主色。0=默认红, 1=绿(Omega), 2=紫(Neo/Sigma)。 */
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.defineId(AmazonAuraEntity.class, EntityDataSerializers.INT);

    /**
     * Server-only counter that is not synced. It is saved and restored, so a reloaded aura resumes
     * its count instead of getting a fresh 60 ticks.
     */
    private int lifeTicks;

    public AmazonAuraEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Frustum culling is off so the large quad keeps drawing even when the small hitbox is
        // off-screen.
        this.noPhysics = true;
        this.noCulling = true;
    }

    public void setup(UUID owner, int color) {
        this.entityData.set(DATA_OWNER, Optional.ofNullable(owner));
        this.entityData.set(DATA_COLOR, color);
    }

    public UUID getOwnerUUID() {
        return this.entityData.get(DATA_OWNER).orElse(null);
    }

    public int getColor() {
        return this.entityData.get(DATA_COLOR);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_COLOR, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return; // 客户端纯渲染

        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        ServerPlayer owner = this.getOwnerUUID() != null
                ? serverLevel.getServer().getPlayerList().getPlayer(this.getOwnerUUID())
                : null;

        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }

        // Counted only after the owner check passes. With MAX_LIFE 60, the increment to 60
        // discards the entity, so the last position update happens at count 59.
        lifeTicks++;
        if (lifeTicks >= MAX_LIFE) {
            this.discard();
            return;
        }

        // 强制对齐玩家位置和朝向。
        this.setPos(owner.getX(), owner.getY() + 0.2, owner.getZ());
        this.setYRot(owner.getYRot());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Color is restored only together with an owner. Without a saved owner both stay at their
        // defaults, and the next server tick discards the entity.
        if (tag.hasUUID("Owner")) {
            setup(tag.getUUID("Owner"), tag.getInt("Color"));
        }
        this.lifeTicks = tag.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.getOwnerUUID() != null) {
            tag.putUUID("Owner", this.getOwnerUUID());
        }
        tag.putInt("Color", this.getColor());
        tag.putInt("LifeTicks", this.lifeTicks);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // Compares squared distance, so the cutoff is 64 blocks.
        return dist < 64.0 * 64.0;
    }
}
