/*
 * A server-side timer entity that sits above a living target's head and draws a ring of crit
 * particles every tick. After MAX_LIFE ticks it either explodes or simply disappears. setup puts
 * the target UUID into synced data, keeps the caster and the explode flag in fields, and places
 * the mark above the target. tick looks up the target each tick through ServerLevel.getEntity to
 * follow it. All four values go into NBT, so a reloaded mark continues its countdown.
 */
package com.example.generichenshin.agito;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.NoSelfExplosionDamageCalculator;
import com.example.generichenshin.vfx.GhExplosionHelper;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;

/**
 * 亚基托 — 延迟爆炸标记实体
 *
 * <h3>生命周期</h3>
 * 1. 创建后由 setup 设置目标、是否爆炸与召唤者
 * 2. 每 tick：跟随目标头顶并生成粒子
 * 3. 寿命期满 → shouldExplode=true 时触发爆炸，否则静默丢弃实体
 */
public class AgitoExplodeMarkEntity extends Entity {

    /** 标记存活 tick 数 */
    public static final int MAX_LIFE = 40;

    /**
     * The target UUID is synced to clients as well as held on the server.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET =
            SynchedEntityData.defineId(AgitoExplodeMarkEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Counted only on the server, because tick returns early on the client.
     */
    private int lifeTicks;
    /** 召唤者 UUID（用于爆炸时豁免自体伤害） */
    private UUID casterUuid;
    /** 寿命期满时是否触发爆炸（否则只丢弃不爆炸） */
    private boolean shouldExplode;

    public AgitoExplodeMarkEntity(EntityType<?> type, Level level) {
        super(type, level);
        // With no physics the mark does not collide or get pushed while it is moved each tick.
        this.noPhysics = true;
        this.noCulling = true;
    }

    /** 创建后立即调用，设置目标和是否爆炸 */
    public void setup(LivingEntity target, boolean shouldExplode, UUID casterUuid) {
        this.entityData.set(DATA_TARGET, Optional.ofNullable(target.getUUID()));
        this.shouldExplode = shouldExplode;
        this.casterUuid = casterUuid;
        if (target.level() instanceof ServerLevel) {
            // Starts at the top of the target's bounding box, on the server only.
            setPos(target.getX(), target.getY() + target.getBbHeight(), target.getZ());
        }
    }

    public UUID getTargetUUID() {
        Optional<UUID> opt = this.entityData.get(DATA_TARGET);
        return opt.orElse(null);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TARGET, Optional.empty());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        lifeTicks++;

        // ── 寿命期满 → 爆炸（仅 shouldExplode 时），否则静默丢弃 ──
        if (lifeTicks >= MAX_LIFE) {
            if (shouldExplode && level() instanceof ServerLevel sl) {
                // The calculator does not break blocks, does damage entities and gives 1.5x
                // knockback. When a caster is known, the exempting calculator is given its UUID.
                var calculator = casterUuid != null
                        ? new NoSelfExplosionDamageCalculator(false, true, Optional.of(1.5F), casterUuid)
                        : new SimpleExplosionDamageCalculator(false, true, Optional.of(1.5F), Optional.empty());
                // A radius-3 blast 2 blocks above the mark, with no fire and no entity source.
                GhExplosionHelper.explodeFancy(
                        sl, null,
                        sl.damageSources().explosion(null, null), calculator,
                        getX(), getY() + 2.0, getZ(),
                        3.0f, false, Level.ExplosionInteraction.MOB
                );
                GenericHenshinMod.LOGGER.info("Agito: 残血延迟爆炸已触发 @ ({},{},{})",
                        (int) getX(), (int) getY(), (int) getZ());
            }
            // The mark is discarded at end of life whether or not it exploded.
            discard();
            return;
        }

        // ── 服务端：跟随目标 / 原位保留粒子 ──
        if (!(level() instanceof ServerLevel sl)) return;
        UUID targetUuid = getTargetUUID();
        Entity target = targetUuid != null ? sl.getEntity(targetUuid) : null;

        // If the target is gone or dead, the mark stays at its last position and keeps its
        // particles until its life ends.
        if (target != null && target.isAlive()) {
            // 目标存活：跟随头顶上方
            setPos(target.getX(), target.getY() + target.getBbHeight(), target.getZ());
            spawnParticleDisc(sl, getX(), getY() + 0.25, getZ());
        } else {
            // 目标不存在或已死亡：在原位置继续生成粒子
            spawnParticleDisc(sl, getX(), getY() + 0.25, getZ());
        }
    }

    /** 在标记位置生成一圈暴击粒子 */
    private void spawnParticleDisc(ServerLevel sl, double cx, double cy, double cz) {
        // 24 points spaced π/12 apart (15°) make one full circle of radius 0.5, drawn 0.25 above
        // the mark.
        double r = 0.5;
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12.0;
            sl.sendParticles(ParticleTypes.CRIT,
                    cx + Math.cos(a) * r, cy, cz + Math.sin(a) * r,
                    1, 0, 0, 0, 0);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as 0 and false, so an old tag without LifeTicks restarts the
        // countdown.
        if (tag.hasUUID("Target")) entityData.set(DATA_TARGET, Optional.of(tag.getUUID("Target")));
        lifeTicks = tag.getInt("LifeTicks");
        shouldExplode = tag.getBoolean("ShouldExplode");
        if (tag.hasUUID("Caster")) casterUuid = tag.getUUID("Caster");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (getTargetUUID() != null) tag.putUUID("Target", getTargetUUID());
        tag.putInt("LifeTicks", lifeTicks);
        tag.putBoolean("ShouldExplode", shouldExplode);
        if (casterUuid != null) tag.putUUID("Caster", casterUuid);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }

    /**
     * Rendered only within 64 blocks, since the argument is a squared distance (4096).
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) { return dist < 64 * 64; }
}
