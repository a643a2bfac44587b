/*
 * A server-ticked marker entity that pins itself in front of a target's chest and explodes after a
 * fixed countdown. Calling setup stores the target, radius, texture variant and caster, and places
 * the mark. After that, each server tick advances the countdown, re-pins the mark to a living
 * target and emits flame and smoke around it. When the countdown reaches MAX_LIFE, the mark
 * explodes at its own position, with a second explosion if the radius is 6 or more, and removes
 * itself. Only the target UUID and variant are synced to clients for rendering, and NBT save data
 * carries the countdown across reloads.
 */
package com.example.generichenshin.kuuga;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;

/**
 * Kuuga 专属实体：胸口爆炸标记（无碰撞，跟随目标）
 */
public class KuugaExplodeMarkEntity extends Entity {

    /**
     * The target UUID is synced so clients can read whom the mark is on; it stays empty until
     * setup runs.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET =
            SynchedEntityData.defineId(KuugaExplodeMarkEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * This drives the renderer's texture choice; setup only ever stores 0 or 1.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(KuugaExplodeMarkEntity.class, EntityDataSerializers.INT);

    /**
     * This is the number of ticks from the first tick to the explosion, which is two seconds at
     * the standard 20 ticks per second.
     */
    public static final int MAX_LIFE = 40;
    /**
     * This countdown lives on the server only and is saved, so a reloaded mark resumes it instead
     * of starting over.
     */
    private int lifeTicks = 0;
    /**
     * The radius is not synced; if setup is never called, the explosion uses 3.
     */
    private float explodeRadius = 3.0f;
    private UUID casterUuid;

    public KuugaExplodeMarkEntity(EntityType<?> type, Level level) {
        super(type, level);
        // With noPhysics set, moving the entity skips collision, and noCulling keeps the renderer
        // from skipping it on frustum checks.
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * The mark is placed beside the target, on the side facing the mark's current spot. For
     * example, with a target width of 0.6, r = 0.3 + 0.45 = 0.75; a mark 3 east and 4 south (len
     * 5) lands 0.45 east and 0.6 south, at 60% of the target's height.
     */
    public void setup(LivingEntity target, float radius, int variant, UUID casterUuid) {
        this.entityData.set(DATA_TARGET, Optional.ofNullable(target.getUUID()));
        this.entityData.set(DATA_VARIANT, variant == 1 ? 1 : 0);
        this.explodeRadius = radius;
        this.casterUuid = casterUuid;

        if (target.level() instanceof ServerLevel sl) {
            double dx = this.getX() - target.getX();
            double dz = this.getZ() - target.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            double nx = 0, nz = 0;
            // If the mark is already on the target's vertical axis, there is no direction to use,
            // so it is centred on the target instead of dividing by a near-zero length.
            if (len > 1.0E-4) {
                double r = target.getBbWidth() * 0.5 + 0.45;
                nx = dx / len * r;
                nz = dz / len * r;
            }
            this.setPos(target.getX() + nx, target.getY() + target.getBbHeight() * 0.6, target.getZ() + nz);
        }
    }

    public UUID getTargetUUID() {
        return this.entityData.get(DATA_TARGET).orElse(null);
    }

    public int getTextureVariant() {
        Integer v = this.entityData.get(DATA_VARIANT);
        return v == null ? 0 : v;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TARGET, Optional.empty());
        builder.define(DATA_VARIANT, 0);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only render from the synced data; all logic below runs on the server.
        if (this.level().isClientSide()) return;

        lifeTicks++;

        // The countdown is checked before the target lookup, so it keeps running even if the
        // target is gone.
        if (lifeTicks >= MAX_LIFE) {
            if (this.level() instanceof ServerLevel sl) {
                // 残血延迟爆炸：有施法者时使用 NoSelfExplosionDamageCalculator
                SimpleExplosionDamageCalculator calc;
                // The vanilla arguments here are: no block breaking, entities damaged, and a 1.5
                // knockback multiplier. The caster-aware calculator is used only when a caster
                // UUID is known.
                if (casterUuid != null) {
                    calc = new NoSelfExplosionDamageCalculator(false, true, Optional.of(1.5F), casterUuid);
                } else {
                    calc = new SimpleExplosionDamageCalculator(false, true, Optional.of(1.5F), Optional.empty());
                }
                // The damage source has no direct or causing entity.
                DamageSource dmgSrc = sl.damageSources().explosion(null, null);
                GhExplosionHelper.explodeFancy(sl, null, dmgSrc, calc,
                        this.getX(), this.getY(), this.getZ(), this.explodeRadius,
                        false, net.minecraft.world.level.Level.ExplosionInteraction.MOB);

                // 半径达到 6 格视为升华模式，在同一位置再叠加一次爆炸
                if (this.explodeRadius >= 6.0F) {
                    // This reuses the same calculator, damage source and centre, so anything in
                    // range is hit by both blasts.
                    GhExplosionHelper.explodeFancy(sl, null, dmgSrc, calc,
                            this.getX(), this.getY(), this.getZ(), this.explodeRadius,
                            false, net.minecraft.world.level.Level.ExplosionInteraction.MOB);
                }

                GenericHenshinMod.LOGGER.info("Kuuga: 残血延迟爆炸已触发 r={} ({}) @ ({},{},{})",
                        this.explodeRadius,
                        (this.explodeRadius >= 6.0F ? "升华双倍" : "普通"),
                        (int) this.getX(), (int) this.getY(), (int) this.getZ());
            }
            // The mark is discarded even when the level isn't a ServerLevel, so it never outlives
            // its countdown.
            this.discard();
            return;
        }

        if (!(this.level() instanceof ServerLevel sl)) return;

        UUID id = getTargetUUID();
        Entity target = id == null ? null : sl.getEntity(id);
        // When the target is missing or dead, the mark stays where it is, emits nothing and still
        // explodes on schedule.
        if (target == null || !target.isAlive()) return;

        // 拟合胸前
        double dx = this.getX() - target.getX();
        double dz = this.getZ() - target.getZ();
        // The direction runs from the target to the mark's previous position, so the mark keeps
        // its side as the target moves.
        double len = Math.sqrt(dx * dx + dz * dz);
        double nx = 0, nz = 0;
        if (len > 1.0E-4) {
            double r = target.getBbWidth() * 0.5 + 0.45;
            nx = dx / len * r;
            nz = dz / len * r;
        }
        this.setPos(target.getX() + nx, target.getY() + target.getBbHeight() * 0.6, target.getZ() + nz);

        // 标记位置粒子
        sl.sendParticles(ParticleTypes.END_ROD,
                this.getX(), this.getY(), this.getZ(),
                1, 0, 0, 0, 0);

        // 环绕目标身体中心的火焰与烟雾粒子
        double centreX = target.getX();
        // Particles are centred at half the target's height, with a vertical spread of half its
        // height.
        double centreY = target.getY() + target.getBbHeight() * 0.5;
        double centreZ = target.getZ();
        // Horizontal spread is 60% of the target's width with a floor of 0.4. For example, a width
        // of 0.6 gives 0.36, which is raised to 0.4, and a width of 2.0 gives 1.2.
        double spread = Math.max(0.4, target.getBbWidth() * 0.6);

        // 1. 持续火焰（每 tick 8 团）
        sl.sendParticles(ParticleTypes.FLAME,
                centreX, centreY, centreZ,
                8, spread, target.getBbHeight() * 0.5, spread, 0.05);

        // 2. 大量黑色烟雾
        sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                centreX, centreY, centreZ,
                8, spread, target.getBbHeight() * 0.5, spread, 0.05);

        // 3. 小量浓烟
        sl.sendParticles(ParticleTypes.SMOKE,
                centreX, centreY, centreZ,
                6, spread, target.getBbHeight() * 0.5, spread, 0.05);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The target is restored into synced data so clients get it again after a load.
        if (tag.hasUUID("Target")) this.entityData.set(DATA_TARGET, Optional.of(tag.getUUID("Target")));
        this.lifeTicks = tag.getInt("LifeTicks");
        this.explodeRadius = tag.getFloat("ExplodeRadius");
        // The stored variant is written back as read, without the 0/1 clamp that setup applies.
        this.entityData.set(DATA_VARIANT, tag.getInt("TextureVariant"));
        if (tag.hasUUID("Caster")) {
            this.casterUuid = tag.getUUID("Caster");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // An empty target is omitted rather than written, which matches the hasUUID check on read.
        if (getTargetUUID() != null) tag.putUUID("Target", getTargetUUID());
        tag.putInt("LifeTicks", this.lifeTicks);
        tag.putFloat("ExplodeRadius", this.explodeRadius);
        tag.putInt("TextureVariant", getTextureVariant());
        if (this.casterUuid != null) {
            tag.putUUID("Caster", this.casterUuid);
        }
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the mark is drawn within 64 blocks.
        return distance < 64 * 64;
    }
}
