/*
 * A server-ticked projectile that flies straight along a fixed heading, draws a curved two-layer
 * blade of coloured dust each tick, and strikes each living entity it passes once. The colour tier
 * is synced entity data, while movement, particles and hits run only on the server. Each hit
 * applies a tier-dependent fire or slowness effect at once and schedules delayed magic damage
 * through the delayed task service; that damage can add the explode-mark effect to weakened
 * targets and record the owner in the caster registry. The wave is discarded after 12 blocks of
 * travel or on touching a block.
 */
package com.example.generichenshin.agito.combat.entity;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.DelayedTaskService;
import com.example.generichenshin.service.ExplodeCasterRegistry;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * 亚极陀武器斩击生成的剑气。
 * 颜色层级（colorTier）：0=火焰剑气（橙红，着火），1=蓝色剑气（减速），2=白色剑气（长时减速），3=燃焰剑气（橙红，长时着火）。
 * 创建时 tier 由 {@link com.example.generichenshin.agito.combat.AgitoSlashService} 按当前形态与武器决定；
 * 命中后追加 15 点魔法伤害。
 */
public class AgitoSlashWaveEntity extends Entity {

    private static final double SPEED = 0.45;
    private static final double MAX_DISTANCE = 12.0;
    /** n 轴方向（横向）的范围 */
    private static final double BLADE_HALF_WIDTH = 1.75;
    /** 弧顶沿前进方向的凸出量——形成扇形弧 */
    private static final double ARCH_TOP = 0.4;
    /** 厚度：沿 u 轴上下两层粒子相对刃线的偏移 */
    private static final double LAYER_GAP = 0.06;
    /**
     * From −1.75 to 1.75 in steps of 0.08 gives 44 sample points, each drawn on two layers, so 88
     * dust particles per tick.
     */
    private static final double SAMPLE_STEP = 0.08;
    /** 命中追加魔法伤害：3 颗心 = 15 伤害。 */
    private static final int MAGIC_DAMAGE = 15;

    private static final Vector3f WAVE_FLAME = new Vector3f(1.0f, 0.35f, 0.1f);   // 火龙橙红
    private static final Vector3f WAVE_BLUE  = new Vector3f(0.25f, 0.55f, 1.0f);  // 嵐龍深蓝
    private static final Vector3f WAVE_WHITE = new Vector3f(1.0f, 1.0f, 1.0f);    // 无冕者白

    private static final EntityDataAccessor<Integer> DATA_COLOR_TIER =
            SynchedEntityData.defineId(AgitoSlashWaveEntity.class, EntityDataSerializers.INT);

    /**
     * Used to skip the shooter in hit checks and to attribute the delayed damage; null when loaded
     * from a tag without an owner.
     */
    private UUID ownerUUID;
    private Vec3 direction = Vec3.ZERO;
    private double traveled = 0;
    /**
     * UUIDs already struck by this wave, so a target that stays inside the search box for several
     * ticks is hit once.
     */
    private final Set<UUID> hitEntities = new HashSet<>();

    public AgitoSlashWaveEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public AgitoSlashWaveEntity(EntityType<? extends AgitoSlashWaveEntity> type, Level level,
                                Player shooter, Vec3 aim, int colorTier) {
        super(type, level);
        this.noPhysics = true;
        this.ownerUUID = shooter.getUUID();
        this.direction = aim.normalize();
        this.entityData.set(DATA_COLOR_TIER, colorTier);
        // The spawn point is 1.2 blocks ahead of the eyes and 0.2 lower, so the wave appears in
        // front of the shooter.
        Vec3 spawnPos = shooter.getEyePosition().add(direction.scale(1.2)).add(0, -0.2, 0);
        this.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        // Yaw is atan2(−x, z) in degrees, so a heading of +z gives 0 and −x gives 90; pitch is the
        // negated asin(y), so aiming up gives a negative pitch. Setting the previous rotations too
        // keeps the first frame from interpolating from zero.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.asin(direction.y));
        this.setYRot(yaw);
        this.setXRot(pitch);
        this.yRotO = yaw;
        this.xRotO = pitch;
    }

    public int getColorTier() {
        try { return this.entityData.get(DATA_COLOR_TIER); } catch (Throwable t) { return 0; }
    }

    private Vector3f waveColor() {
        return switch (getColorTier()) {
            case 1 -> WAVE_BLUE;
            case 2 -> WAVE_WHITE;
            default -> WAVE_FLAME;
        };
    }

    private boolean isFlameWave() {
        int t = getColorTier();
        return t == 0 || t == 3;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_COLOR_TIER, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        ServerLevel sl = (ServerLevel) level();

        Vec3 nextPos = position().add(direction.scale(SPEED));
        setPos(nextPos.x, nextPos.y, nextPos.z);
        traveled += SPEED;

        Vector3f color = waveColor();
        Vec3 worldUp = new Vec3(0, 1, 0);
        // n is horizontal and perpendicular to the heading; flying straight up or down makes the
        // cross product vanish, so the x axis is used instead, and u completes a frame
        // perpendicular to both.
        Vec3 n = direction.cross(worldUp);
        if (n.lengthSqr() < 1.0e-6) n = new Vec3(1, 0, 0);
        else n = n.normalize();
        Vec3 u = n.cross(direction).normalize();
        for (double t = -BLADE_HALF_WIDTH; t <= BLADE_HALF_WIDTH + 1.0e-4; t += SAMPLE_STEP) {
            double tNorm = t / BLADE_HALF_WIDTH;
            // The middle of the blade is pushed 0.4 blocks forward and the tips stay at 0; for
            // example t = ±0.875 gives 0.4 × (1 − 0.25) = 0.3.
            double archHeight = ARCH_TOP * (1.0 - tNorm * tNorm);
            Vec3 bladeP = position().add(n.scale(t)).add(direction.scale(archHeight));
            sl.sendParticles(new DustParticleOptions(color, 0.6f),
                    bladeP.x + u.x * LAYER_GAP, bladeP.y + u.y * LAYER_GAP, bladeP.z + u.z * LAYER_GAP,
                    1, 0.03, 0.03, 0.03, 0.0);
            sl.sendParticles(new DustParticleOptions(color, 0.6f),
                    bladeP.x - u.x * LAYER_GAP, bladeP.y - u.y * LAYER_GAP, bladeP.z - u.z * LAYER_GAP,
                    1, 0.03, 0.03, 0.03, 0.0);
        }
        double[] trailOff = {0.5, 1.0};
        int[] trailCount = {6, 4};
        for (int i = 0; i < trailOff.length; i++) {
            Vec3 trailP = position().subtract(direction.scale(trailOff[i]));
            sl.sendParticles(new DustParticleOptions(color, 0.5f),
                    trailP.x, trailP.y, trailP.z, trailCount[i], 0.12, 0.04, 0.12, 0.0);
        }
        // Tiers 0 and 3 add flame particles at five points on the same arc: both tips, the two
        // half-width points and the centre.
        if (isFlameWave()) {
            double[] crownTs = {-BLADE_HALF_WIDTH, -BLADE_HALF_WIDTH * 0.5, 0,
                                BLADE_HALF_WIDTH * 0.5, BLADE_HALF_WIDTH};
            for (double t : crownTs) {
                double tNorm = t / BLADE_HALF_WIDTH;
                double h = ARCH_TOP * (1.0 - tNorm * tNorm);
                Vec3 cp = position().add(n.scale(t)).add(direction.scale(h));
                sl.sendParticles(ParticleTypes.FLAME, cp.x, cp.y, cp.z, 2, 0.06, 0.06, 0.06, 0.0);
            }
        }

        // The entity's own bounds grown by 1.2 blocks on each side set the wave's hit reach.
        for (Entity entity : sl.getEntities(this, getBoundingBox().inflate(1.2))) {
            if (entity.getUUID().equals(ownerUUID)) continue;
            if (!(entity instanceof LivingEntity target)) continue;
            if (!target.isAlive()) continue;
            if (hitEntities.contains(target.getUUID())) continue;
            hitEntities.add(target.getUUID());
            sl.sendParticles(new DustParticleOptions(color, 0.8f),
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    30, 0.3, 0.3, 0.3, 0.05);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE,
                    SoundSource.PLAYERS, 0.3f, 1.1f);
            // Tier 0 burns for 5 s, tier 1 slows for 60 ticks and tier 2 for 140 ticks, both at
            // amplifier 2, and any other tier burns for 7 s.
            switch (getColorTier()) {
                case 0 -> target.igniteForSeconds(5);
                case 1 -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, false, true));
                case 2 -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 140, 2, false, true));
                default -> target.igniteForSeconds(7);
            }
            scheduleMagicDamage(sl, target);
        }

        // Range is checked before block collision, so only a wave that runs out of distance gets
        // the final burst; one stopped by a block vanishes without it.
        if (traveled >= MAX_DISTANCE) {
            sl.sendParticles(new DustParticleOptions(color, 0.8f),
                    getX(), getY(), getZ(), 25, 0.4, 0.4, 0.4, 0.05);
            discard();
            return;
        }
        if (!sl.noCollision(this, getBoundingBox().inflate(0.1))) {
            discard();
        }
    }

    /** 0.6 秒后追加 3 颗心魔法伤害；伤害后若目标血量 < 最大生命的 1/3，就附加爆炸标记效果。 */
    private void scheduleMagicDamage(ServerLevel sl, LivingEntity target) {
        UUID targetId = target.getUUID();
        // 12 ticks is 0.6 s. The wave may be gone by then (it lives at most 27 ticks); the damage
        // still lands.
        DelayedTaskService.schedule(sl.getServer(), 12, () -> {
            // The target is looked up again by UUID because it may have died or unloaded during
            // the delay.
            if (!(sl.getEntity(targetId) instanceof LivingEntity t)) return;
            if (!t.isAlive()) return;
            // Clearing the invulnerability window keeps this hit from being ignored because the
            // target was hurt shortly before.
            t.invulnerableTime = 0;
            DamageSource magicSrc = ownerDamageSource(sl);
            t.hurt(magicSrc, MAGIC_DAMAGE);
            // Example: with 20 max health the mark applies when health after the damage is below
            // about 6.67.
            if (t.getHealth() < t.getMaxHealth() / 3f) {
                // 登记施放者
                if (ownerUUID != null) {
                    ExplodeCasterRegistry.put(t.getUUID(), ownerUUID);
                }
                t.addEffect(new MobEffectInstance(
                        GenericHenshinMod.FAIZ_EXPLODE_MARK,
                        40,   // 2s
                        3,
                        false,
                        true
                ));
            }
        });
    }

    /** 取主人建 source，取不到退化到通用 magic。 */
    private DamageSource ownerDamageSource(ServerLevel sl) {
        // The owner is resolved when the damage lands, so an owner no longer in the level gives a
        // plain magic source with no attacker credit.
        Entity owner = ownerUUID != null ? sl.getEntity(ownerUUID) : null;
        if (owner instanceof LivingEntity lv) return lv.damageSources().indirectMagic(this, lv);
        return sl.damageSources().magic();
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // Owner, distance travelled, direction and colour tier are saved, so a reloaded wave keeps
        // its heading, remaining range and effect.
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        entityData.set(DATA_COLOR_TIER, tag.getInt("ColorTier"));
        traveled = tag.getDouble("Traveled");
        direction = new Vec3(tag.getDouble("DirX"), tag.getDouble("DirY"), tag.getDouble("DirZ"));
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // Keys must match those read in readAdditionalSaveData; the set of already-hit entities is
        // not stored.
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putDouble("Traveled", traveled);
        tag.putDouble("DirX", direction.x);
        tag.putDouble("DirY", direction.y);
        tag.putDouble("DirZ", direction.z);
        tag.putInt("ColorTier", getColorTier());
    }
}
