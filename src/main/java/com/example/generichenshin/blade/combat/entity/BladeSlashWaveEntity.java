/*
 * Server-driven slash projectile that a player spawns. On every server tick it moves one step
 * along a fixed unit direction, sends tinted dust particles, and scans a box around itself for
 * living entities other than its owner. Each such entity is struck once per wave: slowness is
 * applied at once, and a delayed task finds the entity again by UUID to deal the damage. The wave
 * is discarded after 12 blocks of travel, or once its slightly inflated box is no longer
 * collision-free. The synced colour tier only picks the particle tint; owner, distance and
 * direction are written to save data.
 */
package com.example.generichenshin.blade.combat.entity;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.DelayedTaskService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 刀光实体 — 直线飞行，命中活体时施加减速并结算魔法伤害。
 *
 * <p>每 tick 前进 1 格，最远 12 格，撞到方块即消失。命中：slowness（60 tick），随后结算 15 点魔法伤害；
 * 目标血量低于最大生命值 1/3 时追加 faiz_explode_mark。</p>
 */
public class BladeSlashWaveEntity extends Entity {

    /**
     * Moving one block per tick against a 12-block limit gives at most 12 server ticks of life:
     * traveled reads 1, 2, … and reaches 12 on the twelfth tick.
     */
    private static final double SPEED       = 1.0;
    private static final double MAX_DISTANCE = 12.0;
    private static final int    SLOWNESS_TICKS = 60;
    private static final int    SLOWNESS_AMPLIFIER = 2;         // SLOWNESS 3 → amplifier 2
    private static final int    MAGIC_DAMAGE = 15;
    private static final int EXPLODE_POWER = 3;
    /**
     * This is the mark's duration, 2 * 20 = 40 ticks; EXPLODE_POWER above is passed as that
     * effect's amplifier.
     */
    private static final int EXPLODE_DELAY_TICKS = 2 * 20;

    private static final Vector3f WAVE_BLUE = new Vector3f(0.25f, 0.55f, 1.0f);
    private static final Vector3f WAVE_GOLD = new Vector3f(1.0f, 0.82f, 0.2f);

    /**
     * This value is synced, so the tier set by the spawning constructor reaches clients;
     * defineSynchedData gives it a default of 0.
     */
    private static final EntityDataAccessor<Integer> DATA_COLOR_TIER =
            SynchedEntityData.defineId(BladeSlashWaveEntity.class, EntityDataSerializers.INT);

    // ── 数据 ──
    private UUID ownerUUID;
    /**
     * Entities built through the registry constructor keep ZERO until save data supplies a
     * direction. A zero direction leaves the wave in place, but traveled still climbs and removes
     * it after 12 ticks.
     */
    private Vec3 direction = Vec3.ZERO;
    private double traveled = 0;
    /**
     * Holds the UUIDs this wave has already struck, so an entity that stays inside the hit box for
     * several ticks is damaged only once.
     */
    private final Set<UUID> hitEntities = new HashSet<>();

    public BladeSlashWaveEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public BladeSlashWaveEntity(EntityType<? extends BladeSlashWaveEntity> type, Level level,
                                 Player owner, Vec3 dir, int colorTier) {
        super(type, level);
        this.noPhysics = true;
        this.ownerUUID = owner.getUUID();
        // Normalized so that each tick moves exactly SPEED blocks, whatever the length of the
        // caller's vector.
        this.direction = dir.normalize();
        this.entityData.set(DATA_COLOR_TIER, colorTier);

        // 出生位置 — 玩家眼前 + 稍微下移
        Vec3 spawnPos = owner.getEyePosition()
                .add(direction.scale(1.2))
                .add(0, -0.2, 0);
        this.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        // 朝向与飞行方向一致
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.asin(direction.y));
        // Worked examples: direction (0,0,1) gives yaw atan2(0,1) = 0, and (-1,0,0) gives
        // atan2(1,0) = 90 degrees. A rising direction with y = 0.5 gives pitch -30, where negative
        // means looking up.
        this.setYRot(yaw);
        this.setXRot(pitch);
        // Setting the previous-tick rotations to the new values stops the first rendered frame
        // from interpolating from zero.
        this.yRotO = yaw;
        this.xRotO = pitch;
    }

    public int getColorTier() {
        // Any failure reading the synced value is treated as tier 0, which means the blue tint.
        try { return this.entityData.get(DATA_COLOR_TIER); } catch (Throwable t) { return 0; }
    }

    private Vector3f waveColor() {
        // Only tier 0 is blue; every other value, negative ones included, draws gold.
        return getColorTier() == 0 ? WAVE_BLUE : WAVE_GOLD;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_COLOR_TIER, 0);
    }

    @Override
    public void tick() {
        super.tick();

        // Movement, particles, hits and removal all run only on the server; sendParticles pushes
        // the particles to clients.
        if (this.level().isClientSide()) return;
        ServerLevel level = (ServerLevel) this.level();

        Vec3 step = direction.scale(SPEED);
        this.setPos(this.getX() + step.x, this.getY() + step.y, this.getZ() + step.z);
        // traveled counts SPEED steps rather than actual displacement, so it grows even when the
        // direction is zero.
        traveled += SPEED;

        Vector3f waveTint = waveColor();
        // 粒子拖尾
        for (int i = 0; i < 5; i++) {
            // Places five trail puffs at 0, 0.15, 0.30, 0.45 and 0.60 blocks behind the head.
            Vec3 trailPos = this.position().subtract(direction.scale(i * 0.15));
            level.sendParticles(
                    new DustParticleOptions(waveTint, 0.6f),
                    trailPos.x, trailPos.y, trailPos.z,
                    1, 0.05, 0.05, 0.05, 0.0);
        }
        // 头部粒子
        level.sendParticles(
                new DustParticleOptions(waveTint, 0.9f),
                this.getX(), this.getY(), this.getZ(),
                3, 0.2, 0.2, 0.2, 0.0);

        // 命中检测
        List<Entity> nearby = level.getEntities(this, this.getBoundingBox().inflate(1.2));
        // The search box is this entity's box grown by 1.2 on each side, and passing this to
        // getEntities leaves the wave itself out.
        for (Entity entity : nearby) {
            // If ownerUUID is null, equals is false, so no entity is skipped here.
            if (entity.getUUID().equals(ownerUUID)) continue;
            if (!(entity instanceof LivingEntity living)) continue;
            if (!living.isAlive() || hitEntities.contains(living.getUUID())) continue;

            // The UUID is recorded before effects are applied, so a later tick inside the same box
            // cannot hit again.
            hitEntities.add(living.getUUID());

            // 命中粒子
            level.sendParticles(
                    new DustParticleOptions(waveTint, 0.8f),
                    living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ(),
                    15, 0.3, 0.3, 0.3, 0.05);

            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, false, true));

            scheduleMagicDamage(level, living, MAGIC_DAMAGE);
        }

        // 消失条件
        if (traveled >= MAX_DISTANCE) {
            // The distance check runs after hit detection, so entities near the final position are
            // still struck on the last tick.
            level.sendParticles(
                    new DustParticleOptions(waveTint, 0.8f),
                    this.getX(), this.getY(), this.getZ(),
                    15, 0.4, 0.4, 0.4, 0.05);
            this.discard();
            return;
        }

        // This check comes last. A wave at 12 blocks was already removed above, and a wave that
        // collides here is removed without the burst particles.
        if (!level.noCollision(this, this.getBoundingBox().inflate(0.1))) {
            this.discard();
        }
    }

    private void scheduleMagicDamage(ServerLevel level, LivingEntity target, int damage) {
        // Only the UUID is captured, because the target may have died or unloaded by the time the
        // task runs.
        UUID targetUUID = target.getUUID();
        // 以服务端任务结算伤害，目标按 UUID 重新查找
        // The wave lives 12 ticks at most, so it is gone by then; the damage still lands.
        DelayedTaskService.schedule(level.getServer(), 12,
                () -> {
                    Entity e = level.getEntity(targetUUID);
                    if (!(e instanceof LivingEntity lv) || !lv.isAlive()) return;
                    // Zeroing invulnerableTime lets this hit land even if the target was hurt
                    // moments earlier.
                    lv.invulnerableTime = 0;   // 清除无敌帧，确保伤害生效
                    boolean ok = lv.hurt(ownerDamageSource(level), damage);
                    // 血量低于最大生命值 1/3 时追加爆炸标记
                    if (lv.getHealth() < lv.getMaxHealth() / 3.0f) {
                        // Health is read after hurt, so the remaining health decides the mark. For
                        // example, a 20-health target left at 5 is under 20 / 3 ≈ 6.67 and gets
                        // the 40-tick mark.
                        lv.addEffect(new MobEffectInstance(GenericHenshinMod.FAIZ_EXPLODE_MARK, EXPLODE_DELAY_TICKS, EXPLODE_POWER, false, true));
                    }
                    GenericHenshinMod.LOGGER.debug(
                            "BladeCombat: slash wave hit {} dmg {} dealt {} slowness3",
                            lv.getName().getString(), damage, ok);
                });
    }

    private DamageSource ownerDamageSource(ServerLevel level) {
        // The owner is looked up when the damage runs. A null UUID, an owner no longer in this
        // level, or a non-living owner falls back to the level's magic source.
        Entity owner = ownerUUID == null ? null : level.getEntity(ownerUUID);
        if (owner instanceof LivingEntity living) {
            return living.damageSources().magic();
        }
        return level.damageSources().magic();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // CompoundTag returns 0 for missing keys, so an absent Traveled restarts the distance and
        // absent direction keys leave a zero direction.
        if (tag.hasUUID("Owner")) this.ownerUUID = tag.getUUID("Owner");
        this.traveled = tag.getDouble("Traveled");
        this.direction = new Vec3(tag.getDouble("DirX"), tag.getDouble("DirY"), tag.getDouble("DirZ"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putDouble("Traveled", traveled);
        tag.putDouble("DirX", direction.x);
        tag.putDouble("DirY", direction.y);
        tag.putDouble("DirZ", direction.z);
    }
}
