package com.example.generichenshin.faiz.combat.entity;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.DelayedTaskService;
import com.example.generichenshin.service.ExplodeCasterRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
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
 * Faiz slash wave projectile. It flies in a straight line from in front of
 * the player, damaging and slowing (Slowness 3) each living entity it
 * touches once, and fades after {@link #MAX_DISTANCE} or when it runs into
 * blocks.
 */
public class FaizSlashWaveEntity extends Entity {
    /**
     * The wave moves this many blocks per tick, and traveled grows by the same amount, so
     * MAX_DISTANCE 12 means the wave is removed on its 12th server tick.
     */
    private static final double SPEED = 1.0D;
    private static final double MAX_DISTANCE = 12.0D;
    /**
     * 60 ticks of Slowness, which is 3 seconds at 20 ticks per second; amplifier 2 is Slowness III
     * because amplifiers count from zero.
     */
    private static final int SLOWNESS_TICKS = 60;
    private static final int SLOWNESS_AMPLIFIER = 2;
    // Red dust colour of the wave.
    private static final Vector3f WAVE_RED = new Vector3f(1.0f,
            34 / 255.0f, 34 / 255.0f);

    private UUID ownerUUID;
    private Vec3 direction = Vec3.ZERO;
    private double traveled = 0.0D;
    /**
     * UUIDs of entities already struck, so the wave damages and slows each entity at most once.
     */
    private final Set<UUID> hitEntities = new HashSet<>();

    public FaizSlashWaveEntity(EntityType<?> type, Level level) {
        // With this constructor the wave has no owner and a ZERO direction until
        // readAdditionalSaveData fills them in. A ZERO wave stays in place but still expires,
        // because traveled grows every tick.
        super(type, level);
        // The position is set directly each tick. Contact with blocks is checked by hand at the
        // end of tick().
        this.noPhysics = true;
    }

    public FaizSlashWaveEntity(EntityType<? extends FaizSlashWaveEntity> type,
            Level level, Player shooter, Vec3 lookDirection) {
        super(type, level);
        this.noPhysics = true;
        this.ownerUUID = shooter.getUUID();
        // Normalised so that SPEED is in blocks per tick and asin() below gets a y value within
        // [-1, 1].
        this.direction = lookDirection.normalize();

        // Spawn a little in front of and just below the shooter's eyes.
        Vec3 launch = shooter.getEyePosition()
                .add(this.direction.scale(1.2D))
                .add(0.0D, -0.2D, 0.0D);
        this.setPos(launch.x, launch.y, launch.z);

        // Face the flight direction.
        float yaw = (float) Math.toDegrees(Math.atan2(-this.direction.x, this.direction.z));
        // Yaw 0 faces +Z. For example, direction (-1,0,0) gives yaw 90. Pitch is negated because a
        // positive pitch looks down, so y=1 gives -90.
        float pitch = (float) -Math.toDegrees(Math.asin(this.direction.y));
        this.setYRot(yaw);
        this.setXRot(pitch);
        // Matching the previous rotation stops the first rendered frame from turning in from 0.
        this.yRotO = yaw;
        this.xRotO = pitch;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced data: the wave is fully server-simulated.
    }

    @Override
    public void tick() {
        super.tick();

        // Movement, particles and hits are handled on the server only.
        if (this.level().isClientSide()) {
            return;
        }

        ServerLevel serverLevel = (ServerLevel) this.level();
        Vec3 step = this.direction.scale(SPEED);
        // The wave moves before the hit check, so hits are tested at the new position.
        this.setPos(this.getX() + step.x, this.getY() + step.y, this.getZ() + step.z);
        this.traveled += SPEED;

        // 拖尾：沿飞行方向向后喷出红色粉尘粒子
        for (int i = 0; i < 5; i++) {
            // Trail samples sit 0, 0.15, 0.3, 0.45 and 0.6 blocks behind the wave.
            Vec3 p = this.position().subtract(this.direction.scale(i * 0.15D));
            serverLevel.sendParticles(new DustParticleOptions(WAVE_RED, 0.6F),
                    p.x, p.y, p.z, 1, 0.05D, 0.05D, 0.05D, 0.0D);
        }

        // 波动本体
        serverLevel.sendParticles(new DustParticleOptions(WAVE_RED, 0.9F),
                this.getX(), this.getY(), this.getZ(), 3, 0.2D, 0.2D, 0.2D, 0.0D);

        // Damage + slow each living entity the wave touches, once per entity.
        List<Entity> nearby = serverLevel.getEntities(this,
                this.getBoundingBox().inflate(1.2D));
        for (Entity entity : nearby) {
            // With no owner, such as a wave loaded without an "Owner" tag, this never matches and
            // no entity is skipped.
            if (entity.getUUID().equals(this.ownerUUID)) {
                continue;
            }
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                continue;
            }
            if (this.hitEntities.contains(living.getUUID())) {
                continue;
            }
            // The entity is marked before the delayed damage lands, so the wave cannot hit it
            // again on the ticks before the damage is applied.
            this.hitEntities.add(living.getUUID());

            int magicDmg = HenshinConfig.getFaizSlashMagicDamage();
            // 命中：红色粉尘爆开
            serverLevel.sendParticles(new DustParticleOptions(WAVE_RED, 0.8F),
                    living.getX(), living.getY() + living.getBbHeight() * 0.5D, living.getZ(),
                    15, 0.3D, 0.3D, 0.3D, 0.05D);
            // Slowness takes effect at once. Only the damage is delayed.
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, false, true));
            // The magic damage lands after a short delay; the invulnerable
            // window is reset right before it so repeated wave hits connect.
            scheduleMagicDamage(serverLevel, living, magicDmg);
        }

        // The range check runs before the block check, so a wave at full range fades with a dust
        // burst even inside a block. Hitting a block removes it with no burst.
        if (this.traveled >= MAX_DISTANCE) {
            // 消散：粉尘爆开
            serverLevel.sendParticles(new DustParticleOptions(WAVE_RED, 0.8F),
                    this.getX(), this.getY(), this.getZ(),
                    15, 0.4D, 0.4D, 0.4D, 0.05D);
            this.discard();
            return;
        }
        // Stop when running into blocks.
        if (!serverLevel.noCollision(this, this.getBoundingBox().inflate(0.1D))) {
            this.discard();
        }
    }

    /** Applies the magic damage 12 ticks later and marks low-health targets for explosion. */
    private void scheduleMagicDamage(ServerLevel serverLevel, LivingEntity target, int damage) {
        // 12 server ticks, roughly 0.6 s at 20 ticks per second.
        int ticks = 12;
        UUID targetId = target.getUUID();
        // The wave itself is gone by then (it lives 12 ticks); the damage still lands.
        DelayedTaskService.schedule(serverLevel.getServer(), ticks, () -> {
            // The target is looked up again by UUID because it may have died, unloaded or
            // changed dimension during the delay.
            if (!(serverLevel.getEntity(targetId) instanceof LivingEntity living) || !living.isAlive()) {
                return;
            }
            // Clearing the invulnerability window lets this damage land even if the target
            // was hurt within the last few ticks.
            living.invulnerableTime = 0;
            boolean hit = living.hurt(ownerDamageSource(serverLevel), damage);
            float maxHp = living.getMaxHealth();
            // Checked after the damage. For example, max health 20 gives a mark below 6.67
            // health. The mark's amplifier carries the configured explosion power.
            if (living.getHealth() < maxHp / 3.0f) {
                // The shooter is spared by the explosion.
                if (ownerUUID != null) ExplodeCasterRegistry.put(living.getUUID(), ownerUUID);
                living.addEffect(new MobEffectInstance(
                        GenericHenshinMod.FAIZ_EXPLODE_MARK,
                        HenshinConfig.getFaizExplodeDelayTicks(),
                        HenshinConfig.getFaizExplosionPower(),
                        false, true));
            }
            GenericHenshinMod.LOGGER.info("FaizCombat: slash wave hit {} dmg {} dealt {} slowness3",
                    living.getName().getString(), damage, hit);
        });
    }

    private DamageSource ownerDamageSource(ServerLevel serverLevel) {
        // The loaded owner is the attacker, so kills are credited to it. With no owner, or an owner
        // that is not loaded, the level's magic source is used instead.
        Entity owner = this.ownerUUID != null ? serverLevel.getEntity(this.ownerUUID) : null;
        if (owner instanceof LivingEntity living) {
            return living.damageSources().indirectMagic(this, living);
        }
        return serverLevel.damageSources().magic();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            this.ownerUUID = tag.getUUID("Owner");
        }
        // Missing keys read as 0.0, so a tag with no direction loads as a stationary wave.
        this.traveled = tag.getDouble("Traveled");
        this.direction = new Vec3(tag.getDouble("DirX"), tag.getDouble("DirY"), tag.getDouble("DirZ"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerUUID != null) {
            tag.putUUID("Owner", this.ownerUUID);
        }
        tag.putDouble("Traveled", this.traveled);
        tag.putDouble("DirX", this.direction.x);
        tag.putDouble("DirY", this.direction.y);
        tag.putDouble("DirZ", this.direction.z);
    }
}
