/*
 * Drives a summoned contract monster on the server each tick, in one of three modes: an advent
 * dash that rams one target, a final-vent escort behind and above the owner, or a card summon that
 * circles the owner and strikes monsters. Owner and mode live in synced entity data set by setup.
 * lifeTicks, heading, target and the struck flag are plain server fields. tick checks the owner
 * and the lifetime, dispatches on the mode and then emits the trail. Both striking paths share
 * strike and nearest, and subclasses only supply the constructor numbers.
 */
package com.example.generichenshin.ryuki;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 契约兽（镜世界怪物）共用实体：龙骑的无双龙、龙牙的黑龙、夜骑的黑暗翼。
 *
 * <ul>
 *   <li>mode 0 契约降临：冲向召唤者面朝方向最近的敌人，命中一次，寿命到即消失。</li>
 *   <li>mode 1 终极降临：在召唤者身后上方随行，直到终极降临结束。</li>
 *   <li>mode 2 卡牌召唤：环绕召唤者 30 秒，每 20 tick 冲击一次附近最近的怪物。</li>
 * </ul>
 * Server-only behaviour; clients get position and rotation through entity sync. Subclasses only
 * differ in their numbers, which keeps {@code getEntitiesOfClass(DragrederEntity.class)} from
 * catching the Ryuga dragon.
 */
public abstract class ContractMonsterEntity extends Entity {
    public static final int MODE_ADVENT = 0;
    public static final int MODE_FINAL_VENT = 1;
    public static final int MODE_CARD = 2;
    /** 卡牌召唤寿命：600 tick = 30 秒。 */
    private static final int CARD_LIFE = 600;
    /**
     * With the check lifeTicks % 20, strikes land on lifeTicks 20, 40, … 580: 29 in all, because
     * the discard at 600 runs before tickCard.
     */
    private static final int CARD_STRIKE_INTERVAL = 20;
    /**
     * Both ranges inflate the owner's box, so the search area is a cube. A candidate 10 blocks out
     * on each horizontal axis still counts, about 14 blocks away.
     */
    private static final double CARD_STRIKE_RANGE = 10.0;
    private static final double ADVENT_SEARCH_RANGE = 16.0;
    /** Cosine of the search cone around the owner's look (about ±60°). */
    private static final double ADVENT_CONE = 0.5;

    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(ContractMonsterEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(ContractMonsterEntity.class, EntityDataSerializers.INT);

    private final int adventLife;
    private final int finalVentLife;
    private final double speed;
    private final float strikeDamage;
    private final int fireSeconds;
    private final ParticleOptions trail;

    private int lifeTicks;
    /** Advent flight direction, fixed on the first tick toward the chosen target. */
    private Vec3 heading;
    /**
     * Null means the advent found no target. targetUUID, heading and struck are not saved, so
     * after a reload the advent picks a target again and may ram a second time.
     */
    private UUID targetUUID;
    private boolean struck;

    protected ContractMonsterEntity(EntityType<?> type, Level level, int adventLife, int finalVentLife,
                                    double speed, float strikeDamage, int fireSeconds, ParticleOptions trail) {
        super(type, level);
        // The monster is moved only by moveTo, so it passes through blocks.
        this.noPhysics = true;
        this.noCulling = true;
        this.adventLife = adventLife;
        this.finalVentLife = finalVentLife;
        this.speed = speed;
        this.strikeDamage = strikeDamage;
        this.fireSeconds = fireSeconds;
        this.trail = trail;
    }

    /** mode: 0 契约降临, 1 终极降临, 2 卡牌召唤。 */
    public void setup(UUID owner, int mode) {
        // A null owner is stored as empty, and the next server tick discards the entity.
        entityData.set(DATA_OWNER, Optional.ofNullable(owner));
        entityData.set(DATA_MODE, mode);
    }

    public UUID getOwnerUUID() { return entityData.get(DATA_OWNER).orElse(null); }

    public int getMode() { return entityData.get(DATA_MODE); }

    public boolean isAdvent() { return getMode() == MODE_ADVENT; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_MODE, MODE_ADVENT);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients stop after the base tick; all movement and damage happen on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        lifeTicks++;
        int mode = getMode();
        // For the Dragreder that gives 50 ticks for an advent, 170 for a final vent and 600 for a
        // card summon.
        int life = mode == MODE_ADVENT ? adventLife : mode == MODE_FINAL_VENT ? finalVentLife : CARD_LIFE;
        UUID ownerId = getOwnerUUID();
        Player owner = ownerId == null ? null : sl.getPlayerByUUID(ownerId);
        // An owner that is gone or dead ends the summon, as does the end of its life.
        if (owner == null || !owner.isAlive() || lifeTicks >= life) {
            discard();
            return;
        }
        if (mode == MODE_ADVENT) {
            tickAdvent(sl, owner);
        } else if (mode == MODE_FINAL_VENT) {
            // 身后 1.5 格、上方 2 格随行，朝向与召唤者一致
            Vec3 look = owner.getLookAngle();
            // Only the horizontal parts of the look vector are used, so pitch shrinks the offset.
            // An owner looking straight up has the monster hovering 2 blocks directly above.
            moveTo(owner.getX() - look.x * 1.5, owner.getY() + 2.0, owner.getZ() - look.z * 1.5, owner.getYRot(), 0f);
        } else {
            tickCard(sl, owner);
        }
        sl.sendParticles(trail, getX(), getY() + getBbHeight() * 0.5, getZ(), 2, 0.2, 0.2, 0.2, 0.01);
    }

    private void tickAdvent(ServerLevel sl, Player owner) {
        if (heading == null) {
            Vec3 look = owner.getLookAngle();
            // Accepts a candidate when the direction from the owner to it, dotted with the look
            // vector, is at least 0.5.
            LivingEntity target = nearest(sl, owner, ADVENT_SEARCH_RANGE,
                    e -> e.position().subtract(owner.position()).normalize().dot(look) >= ADVENT_CONE);
            // Without a target the monster flies straight along the owner's look.
            targetUUID = target == null ? null : target.getUUID();
            // The first heading aims at the target's feet from the monster's own position; later
            // ticks re-aim at the target's mid-height.
            heading = target == null ? look : target.position().subtract(position()).normalize();
        }
        // Steers toward the target until the single ram lands, then flies on.
        if (!struck && targetUUID != null && sl.getEntity(targetUUID) instanceof LivingEntity t && t.isAlive()) {
            heading = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(position()).normalize();
            if (getBoundingBox().inflate(0.5).intersects(t.getBoundingBox())) {
                struck = true;
                strike(sl, owner, t);
            }
        }
        Vec3 step = heading.scale(speed);
        // A heading of (0,0,1) gives yaw 0; (-1,0,0) gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-heading.x, heading.z));
        moveTo(getX() + step.x, getY() + step.y, getZ() + step.z, yaw, 0f);
    }

    private void tickCard(ServerLevel sl, Player owner) {
        // 半径 3、高 2.5 绕召唤者盘旋，约 3 秒一圈
        double angle = lifeTicks * 0.1;
        moveTo(owner.getX() + Math.cos(angle) * 3.0, owner.getY() + 2.5, owner.getZ() + Math.sin(angle) * 3.0,
                (float) Math.toDegrees(angle), 0f);
        if (lifeTicks % CARD_STRIKE_INTERVAL != 0) return;
        // Only Monster instances are hit here, while the advent accepts any living entity that
        // nearest lets through.
        LivingEntity target = nearest(sl, owner, CARD_STRIKE_RANGE, e -> e instanceof Monster);
        if (target != null) strike(sl, owner, target);
    }

    /** Damage credited to the owner, a push along the line, and fire for the dragons. */
    private void strike(ServerLevel sl, Player owner, LivingEntity target) {
        Vec3 dir = target.position().subtract(position()).normalize();
        // The monster is the direct source and the owner the credited attacker.
        target.hurt(damageSources().indirectMagic(this, owner), strikeDamage);
        target.push(dir.x * 0.8, 0.3, dir.z * 0.8);
        if (fireSeconds > 0) target.igniteForSeconds(fireSeconds);
        // A particle line from the monster to the target shows the strike.
        for (int i = 0; i <= 8; i++) {
            Vec3 p = position().lerp(target.position().add(0, target.getBbHeight() * 0.5, 0), i / 8.0);
            sl.sendParticles(trail, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.02);
        }
        sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                10, 0.3, 0.3, 0.3, 0.1);
    }

    private static LivingEntity nearest(ServerLevel sl, Player owner, double range,
                                        Predicate<LivingEntity> extra) {
        // Other players who are not in creative mode remain candidates.
        List<LivingEntity> found = sl.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(range),
                e -> e != owner && e.isAlive() && !(e instanceof Player p && p.isCreative()) && extra.test(e));
        LivingEntity best = null;
        for (LivingEntity e : found) {
            // With equal distances, the first entity found is kept.
            if (best == null || e.distanceToSqr(owner) < best.distanceToSqr(owner)) best = e;
        }
        return best;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing Owner tag leaves no owner, so the entity is discarded on the next tick. A
        // missing Mode reads as 0, the advent.
        setup(tag.hasUUID("Owner") ? tag.getUUID("Owner") : null, tag.getInt("Mode"));
        lifeTicks = tag.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        tag.putInt("Mode", getMode());
        tag.putInt("LifeTicks", lifeTicks);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
}
