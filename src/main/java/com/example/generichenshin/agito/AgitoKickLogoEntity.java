/*
 * A short-lived ground logo entity that counts its life on the server and removes itself at
 * MAX_LIFE. The owner UUID set by setup is synced to clients. The renderer drives its
 * shrink-and-spin from the entity's own tickCount, using SHRINK_START, MAX_LIFE and LOGO_HALF from
 * here, not from lifeTicks.
 */
package com.example.generichenshin.agito;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 亚基托 — 骑士踢法阵实体
 *
 * <p>出现在地面，前 34 tick 无视觉变化，随后在旋转中缩小消失（最后 9 tick）。</p>
 */
public class AgitoKickLogoEntity extends Entity {

    /** 法阵总寿命 tick */
    public static final int MAX_LIFE = 43; // 34 停留 + 9 缩小
    /** 开始缩小的 tick */
    public static final int SHRINK_START = 34;
    /** 1.5 格 XZ 半径（总宽 ~3 格） */
    public static final float LOGO_HALF = 1.5f;

    /**
     * The owner is stored as an optional UUID so that a mark without an owner syncs as empty.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(AgitoKickLogoEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Counted only on the server and written to NBT, so a reloaded logo keeps its remaining life.
     */
    private int lifeTicks;

    public AgitoKickLogoEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    public void setup(UUID ownerUuid) {
        entityData.set(DATA_OWNER, java.util.Optional.ofNullable(ownerUuid));
    }

    public UUID getOwnerUUID() {
        return entityData.get(DATA_OWNER).orElse(null);
    }

    public int getLifeTicks() { return lifeTicks; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, java.util.Optional.empty());
    }

    @Override
    public void tick() {
        super.tick();
        // Clients skip counting and wait for the server to remove the entity.
        if (level().isClientSide()) return;
        lifeTicks++;

        // At 43 ticks the logo is removed, which lines up with the renderer's scale reaching zero.
        if (lifeTicks >= MAX_LIFE) {
            discard();
            return;
        }
    }

    // ── 数据持久化 ──

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Loading goes through setup so the owner lands in synced data. A missing LifeTicks reads
        // as 0.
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

    /**
     * The argument is a squared distance, so this means within 64 blocks.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) { return dist < 64 * 64; }
}
