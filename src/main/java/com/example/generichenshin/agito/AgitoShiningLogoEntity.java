/*
 * Server-driven white logo pinned to one target. Before it is triggered, each tick it moves to the
 * target's side facing the owner and checks whether the owner's box crosses a cube around it,
 * which sets passed once. It discards itself after 160 ticks, or when the owner or target is
 * missing or dead. After onKickHit it stops following and only counts down HIT_DISAPPEAR_TICKS
 * before discarding. The owner is synced through entity data; the target, counters and flags live
 * only on the server and are saved to NBT.
 */
package com.example.generichenshin.agito;

import com.example.generichenshin.GenericHenshinMod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class AgitoShiningLogoEntity extends Entity {

    /**
     * Only the owner UUID is synced to clients; the target UUID stays in a plain server field.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(AgitoShiningLogoEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    private UUID targetUUID;
    public static final int MAX_LIFE = 160;
    public static final int HIT_DISAPPEAR_TICKS = 20;
    /**
     * Half the side of the drawn quad, shared with the renderer; 2.0 gives a 4 by 4 block logo.
     */
    public static final float LOGO_HALF = 2.0f;
    private int lifeTicks = 0;
    private boolean triggered = false;
    private int postTriggerTicks = 0;
    /**
     * Set when the logo is triggered and saved with it, so a reload resumes the same fade-out
     * countdown.
     */
    private int remainingAnimTicks = 0;
    private boolean passed = false;
    // 法阵沿 45° 倾斜方向的偏移量
    private static final double OFFSET = 1.5;
    private double prevPlayerX, prevPlayerZ;
    /**
     * The stored previous centre is valid only once this flag is true, so the sweep check is
     * skipped on the first untriggered tick.
     */
    private boolean hasPrevPos = false;
    // 穿透检测盒半边长
    private static final double BOX_HALF = LOGO_HALF * 1.25;

    public AgitoShiningLogoEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Its position comes only from setPos, so physics is off; culling is off so it still
        // renders when its small box is outside the view.
        this.noPhysics = true;
        this.noCulling = true;
    }

    public void setup(UUID owner, UUID target) {
        this.entityData.set(DATA_OWNER, Optional.ofNullable(owner));
        this.targetUUID = target;
    }

    public UUID getOwnerUUID() {
        return this.entityData.get(DATA_OWNER).orElse(null);
    }

    public UUID getTargetUUID() {
        return this.targetUUID;
    }

    public boolean isTriggered() {
        return this.triggered;
    }

    public boolean isPassed() {
        return this.passed;
    }

    /**
     * Repeated calls are ignored. The countdown restarts from zero and runs for
     * HIT_DISAPPEAR_TICKS.
     */
    public void onKickHit() {
        if (this.triggered) return;
        this.triggered = true;
        this.postTriggerTicks = 0;
        this.remainingAnimTicks = HIT_DISAPPEAR_TICKS;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, Optional.empty());
    }

    @Override
    public void tick() {
        super.tick();
        // All behaviour runs on the server; clients only see the synced position and rotation.
        if (this.level().isClientSide()) return;
        if (!(this.level() instanceof ServerLevel level)) return;

        // A triggered logo no longer follows, expires or checks for passing. With postTriggerTicks
        // starting at 0, it is discarded on the 20th tick after the trigger.
        if (triggered) {
            postTriggerTicks++;
            if (postTriggerTicks >= remainingAnimTicks) {
                this.discard();
            }
            return;
        }

        // lifeTicks counts only untriggered ticks, so an untouched logo lasts 160 ticks, eight
        // seconds at 20 ticks per second.
        lifeTicks++;
        if (lifeTicks >= MAX_LIFE) {
            this.discard();
            return;
        }

        // 每 tick 重新定位到目标外侧（跟随目标移动）
        Player owner = (getOwnerUUID() != null) ? level.getPlayerByUUID(getOwnerUUID()) : null;
        // An owner who is offline, or not in this level, counts as missing and removes the logo.
        if (owner == null || !owner.isAlive()) { this.discard(); return; }
        Entity tgt = (targetUUID != null) ? level.getEntity(targetUUID) : null;
        // The target must be a loaded, living entity that is still alive.
        if (!(tgt instanceof LivingEntity target) || !target.isAlive()) { this.discard(); return; }

        // Uses the same placement formula as spawnShiningLogo, so the logo keeps its offset while
        // the target or the player moves.
        Vec3 toOther = owner.position().subtract(target.position());
        Vec3 horiz = new Vec3(toOther.x, 0, toOther.z).normalize();
        // 外偏 = 实体半宽 + 0.45 + 偏移 × cos(45°)；上偏 = 偏移 × sin(45°)
        final double TILT_RAD = Math.PI / 4;
        double outDist = target.getBbWidth() * 0.5 + 0.45 + OFFSET * Math.cos(TILT_RAD);
        double tiltUp = OFFSET * Math.sin(TILT_RAD);
        Vec3 logoPos = target.position().add(horiz.x * outDist, target.getBbHeight() * 0.6 + tiltUp, horiz.z * outDist);
        this.setPos(logoPos.x, logoPos.y, logoPos.z);

        // 朝向玩家
        float yaw = (float) Math.toDegrees(Math.atan2(-horiz.x, horiz.z));
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);

        // 穿透检测：玩家碰撞盒与法阵检测盒相交即算穿透
        if (!passed) {
            // These are the coordinates just set this tick, so the check uses the updated
            // position.
            double lx = this.getX(), ly = this.getY(), lz = this.getZ();
            double h = BOX_HALF;
            // With BOX_HALF = 2.5, the detection cube is 5 blocks on each side, centred on the
            // logo.
            AABB obb = new AABB(lx - h, ly - h, lz - h, lx + h, ly + h, lz + h);
            AABB pbb = owner.getBoundingBox();
            if (pbb.intersects(obb)) {
                onPlayerPassThrough();
            } else if (hasPrevPos) {
                // 当前 AABB 未命中，但上一 tick 位置或前后位置中点可能在检测盒内（高速冲刺单 tick 跳跃漏判）
                double cx = (pbb.getCenter().x + prevPlayerX) / 2.0;
                double cz = (pbb.getCenter().z + prevPlayerZ) / 2.0;
                // centerHit tests the midpoint of this tick's and the previous tick's centre, and
                // midHit tests the previous centre alone; both use the current box for the
                // vertical span. Example: a player dashing 6 blocks in one tick, from lx-3 to
                // lx+3, misses the cube with both boxes, but the midpoint lx is inside, so the
                // pass registers.
                boolean centerHit = cx >= lx - h && cx <= lx + h
                                 && cz >= lz - h && cz <= lz + h
                                 && pbb.minY <= ly + h && pbb.maxY >= ly - h;
                double px = prevPlayerX, pz = prevPlayerZ;
                boolean midHit = px >= lx - h && px <= lx + h
                              && pz >= lz - h && pz <= lz + h
                              && pbb.minY <= ly + h && pbb.maxY >= ly - h;
                if (centerHit || midHit) onPlayerPassThrough();
            }
            // Updated on every untriggered tick until the logo is passed; after that no further
            // checks are made.
            prevPlayerX = pbb.getCenter().x; prevPlayerZ = pbb.getCenter().z; hasPrevPos = true;
        }
    }

    /**
     * Runs once per logo. The effects appear 0.7 above the logo origin, and the passed flag is
     * what isShiningLogoPassed later reports.
     */
    private void onPlayerPassThrough() {
        if (this.passed) return;
        this.passed = true;
        if (this.level() instanceof ServerLevel sl) {
            double cx = this.getX(), cy = this.getY() + 0.7, cz = this.getZ();
            sl.sendParticles(ParticleTypes.GLOW, cx, cy, cz, 10, 0.3, 0.5, 0.3, 0.1);
            sl.sendParticles(ParticleTypes.END_ROD, cx, cy, cz, 5, 0.2, 0.4, 0.2, 0.05);
            sl.playSound(null, cx, cy, cz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.4f);
        }
        GenericHenshinMod.LOGGER.info("Agito: 踢出者穿过白色法阵（穿透成功，25 魔法伤害将生效）");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) this.entityData.set(DATA_OWNER, Optional.of(tag.getUUID("Owner")));
        if (tag.hasUUID("Target")) this.targetUUID = tag.getUUID("Target");
        this.lifeTicks = tag.getInt("LifeTicks");
        this.triggered = tag.getBoolean("Triggered");
        this.passed = tag.getBoolean("Passed");
        // The countdown fields are read only for a triggered logo, mirroring
        // addAdditionalSaveData; otherwise they stay 0.
        if (triggered) {
            this.postTriggerTicks = tag.getInt("PostTriggerTicks");
            this.remainingAnimTicks = tag.getInt("RemainingAnimTicks");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        if (targetUUID != null) tag.putUUID("Target", targetUUID);
        tag.putInt("LifeTicks", this.lifeTicks);
        tag.putBoolean("Triggered", this.triggered);
        tag.putBoolean("Passed", this.passed);
        // The countdown is written only while triggered, since it is unused before that.
        if (triggered) {
            tag.putInt("PostTriggerTicks", this.postTriggerTicks);
            tag.putInt("RemainingAnimTicks", this.remainingAnimTicks);
        }
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Drawn only within 64 blocks; the renderer passes the squared distance, compared with 4096.
     */
    @Override public boolean shouldRenderAtSqrDistance(double dist) { return dist < 64.0 * 64.0; }
}
