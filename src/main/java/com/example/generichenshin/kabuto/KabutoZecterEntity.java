/*
 * Server-side entity that circles its owner once, flies to a point in front of the owner, then
 * swaps the owner's main hand for a zecter item and removes itself. Each server tick advances
 * lifeTicks, and that count picks the phase: ticks 1 to 13 orbit and hit nearby living entities,
 * ticks 14 and 15 move toward the hand, and tick 16 snaps to the hand, replaces the main hand and
 * discards. setup must give it an owner UUID, because it discards itself as soon as the owner is
 * missing or dead, or when KabutoHenshinController stops reporting that owner as active. The phase
 * is synced to clients through DATA_MODE, while the GeckoLib controller loops one animation the
 * whole time.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 加古 ZECTER 变身道具实体。
 *
 * <h3>三阶段动画（总时长 16 tick ≈ 0.8 秒）</h3>
 * <ol>
 *   <li><b>阶段 1 · 盘旋</b>（tick 1~13）：在玩家周围半径 2 格、高 1.1 格处绕一圈（360°），
 *       模型朝向切线方向。此阶段对范围内生物造成法术伤害 + 击退，并给玩家能量槽 +3。</li>
 *   <li><b>阶段 2 · 飞回</b>（tick 14~15）：从圆周末尾线性移动到玩家面前的手部位置，
 *       保持 new 动画循环。</li>
 *   <li><b>阶段 3 · 换主手</b>（tick 16）：到达手部后把玩家主手替换为对应的 ZECTER 道具，
 *       并移除本实体。</li>
 * </ol>
 *
 * 本实体只做物理 / 计时 / 动画绑定。
 */
public class KabutoZecterEntity extends Entity implements GeoEntity {

    /**
     * Synced phase flag read by getMode: 0 while orbiting and 1 from the first return tick on.
     */
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(KabutoZecterEntity.class, EntityDataSerializers.INT);

    /**
     * Orbit offsets from the owner's feet: 2.0 blocks horizontally and 1.1 blocks up.
     * moveTowardHand reuses both to find where the return flight starts.
     */
    private static final double ORBIT_RADIUS   = 2.0;
    private static final double ORBIT_HEIGHT   = 1.1;
    /** 阶段 1 盘旋结束 tick（<= 此 tick 视为阶段 1） */
    public  static final int    ORBIT_END_TICK = 13;
    /** 阶段 3 末 tick：此 tick 末触发换手并 discard，总时长 16 tick ≈ 0.8s */
    public  static final int    HAND_TICK      = 16;
    /** 盘旋期间对周围生物造成伤害的半径 */
    private static final double HIT_RANGE      = 2.5;
    /**
     * Damage dealt per successful hit. One target can be hit on several orbit ticks; only whether
     * hurt accepts the damage limits this.
     */
    private static final float  MAGIC_DAMAGE   = 3.0F;
    /**
     * Strength passed to LivingEntity.knockback for each target that was actually damaged.
     */
    private static final double KNOCKBACK_STRENGTH = 3.0;
    /**
     * Added to the owner's ability-meter base value once per damaged target, so hitting two
     * targets on one tick adds 6.0.
     */
    private static final double ABILITY_GAIN   = 3.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set only by setup or by loading saved data. A null value makes the next tick discard the
     * entity.
     */
    private UUID   ownerUUID;
    /**
     * Server ticks lived. It is incremented before the phase checks, so the first tick is 1 and
     * tick 16 is the last. It is saved, so a reload resumes mid-flight.
     */
    private int    lifeTicks;

    public KabutoZecterEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Position is set directly with moveTo every tick, so physics is turned off. noCulling
        // stops the renderer from culling the model.
        this.noPhysics   = true;
        this.noCulling   = true;
    }

    /** 初始化归属者 */
    public void setup(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
        // Resets the synced mode to orbit. lifeTicks is not reset here, so this belongs on a fresh
        // entity.
        this.entityData.set(DATA_MODE, 0);
    }

    /** 获取归属者 UUID */
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /** 获取当前模式：0=盘旋, 1=飞回手部 */
    public int getMode() {
        return this.entityData.get(DATA_MODE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_MODE, 0);
    }

    @Override
    public void tick() {
        super.tick();
        // Movement, damage and item changes run only on the server. Clients receive the position
        // and DATA_MODE through entity sync.
        if (level().isClientSide()) return;
        if (!(level() instanceof ServerLevel serverLevel)) return;

        lifeTicks++;

        ServerPlayer owner = null;
        if (ownerUUID != null) {
            Player p = serverLevel.getPlayerByUUID(ownerUUID);
            if (p instanceof ServerPlayer sp) owner = sp;
        }
        // Abort path. If the owner logged out or died, or KabutoHenshinController no longer tracks
        // the UUID, the entity vanishes without swapping any item.
        if (owner == null || !owner.isAlive() || !KabutoHenshinController.isActive(ownerUUID)) {
            discard();
            return;
        }

        int t = lifeTicks;
        if (t <= ORBIT_END_TICK) {
            // 阶段 1：绕玩家圆周运动，timeFraction 到 1.0 时转满一圈
            double timeFraction = (double) t / ORBIT_END_TICK; // 0..1
            // t = 1 gives an angle of 2π/13 ≈ 0.483 rad. t = 13 gives 2π, back on the owner's +X
            // side, which is exactly where moveTowardHand starts.
            double angle = 2 * Math.PI * timeFraction;
            double cx = owner.getX() + ORBIT_RADIUS * Math.cos(angle);
            double cz = owner.getZ() + ORBIT_RADIUS * Math.sin(angle);
            double cy = owner.getY() + ORBIT_HEIGHT;
            // Adding 90 degrees to the polar angle turns the model along the circle's tangent
            // instead of toward the owner.
            float  yaw = (float) Math.toDegrees(angle) + 90f;
            this.moveTo(cx, cy, cz, yaw, 0f);
            this.setYHeadRot(yaw);
            this.setYBodyRot(yaw);

            // 阶段 1：盘旋伤害
            hurtNearby(serverLevel, owner);
        } else if (t < HAND_TICK) {
            // 阶段 2：从圆周末尾线性移动到手部位置
            this.entityData.set(DATA_MODE, 1);
            int returnTick = t - ORBIT_END_TICK;
            // Ticks 14 and 15 give returnTick 1 and 2, so progress is about 0.33 and then 0.67.
            // The final step to 1.0 happens at tick 16 in the branch below.
            double progress = returnTick / 3.0;
            moveTowardHand(owner, progress);
        } else {
            // 阶段 3：落到手部位置（progress = 1.0），换手 + 移除
            this.entityData.set(DATA_MODE, 1);
            moveTowardHand(owner, 1.0);
            // The hand is replaced before discard. If replaceMainHand fails, it only logs, and the
            // entity is still removed.
            replaceMainHand(owner);
            discard();
        }
    }

    /** 从圆周末尾向玩家面前的手部位置按进度插值移动 */
    private void moveTowardHand(ServerPlayer owner, double progress) {
        // cos(2π) = 1 and sin(2π) ≈ 0, so the start point is 2 blocks along +X at orbit height. It
        // is recomputed from the owner's current position each tick, so the path follows a moving
        // owner.
        double startAngle = 2 * Math.PI; // 等价于 0, 圆周末尾起点
        double startX = owner.getX() + ORBIT_RADIUS * Math.cos(startAngle);
        double startZ = owner.getZ() + ORBIT_RADIUS * Math.sin(startAngle);
        double startY = owner.getY() + ORBIT_HEIGHT;

        net.minecraft.world.phys.Vec3 look = owner.getLookAngle();
        double lx = look.x, lz = look.z;
        // Only the horizontal part of the look vector is used. When the owner looks straight up or
        // down its length is near zero, so +Z becomes forward to avoid dividing by zero.
        double lenXZ = Math.sqrt(lx * lx + lz * lz);
        double dirX, dirZ;
        if (lenXZ < 1e-6) {
            dirX = 0; dirZ = 1;
        } else {
            dirX = lx / lenXZ; dirZ = lz / lenXZ;
        }

        // The hand point is 0.9 blocks in front of the owner horizontally and 1.25 blocks above
        // the feet.
        double handDist = 0.9;
        double handY = 1.25;
        double handX = owner.getX() + dirX * handDist;
        double handZ = owner.getZ() + dirZ * handDist;
        double handYPos = owner.getY() + handY;

        // Linear interpolation: progress 0 is the orbit end, 1 is the hand point, and 0.5 is
        // halfway between them.
        double nx = startX + (handX - startX) * progress;
        double ny = startY + (handYPos - startY) * progress;
        double nz = startZ + (handZ - startZ) * progress;
        // The entity copies the owner's yaw and pitch, so the model faces the way the owner looks.
        this.moveTo(nx, ny, nz, owner.getYRot(), owner.getXRot());
        this.setYHeadRot(owner.getYRot());
        this.setYBodyRot(owner.getYRot());
    }

    /** 阶段 1：盘旋期间对范围内生物造成法术伤害 + 击退 + 能量槽 +3 */
    private void hurtNearby(ServerLevel level, ServerPlayer owner) {
        // The entity's own box grows by 2.5 blocks on every side, so the hit area is a box, not a
        // sphere.
        AABB box = getBoundingBox().inflate(HIT_RANGE);
        // The filter excludes the owner, dead entities, spectators and creative-mode players.
        // Other players can still be hit.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                box, e -> e != owner && e.isAlive() && !e.isSpectator()
                        && !(e instanceof Player p && p.isCreative()));
        for (LivingEntity target : targets) {
            DamageSource src = damageSources().magic();
            // hurt returns false when no damage is applied, for example while the target is still
            // invulnerable from an earlier hit. Knockback, meter gain and particles then all
            // follow only a successful hit.
            if (target.hurt(src, MAGIC_DAMAGE)) {
                // 击退：朝向远离玩家的方向（knockback 沿传入方向的反方向推动）
                net.minecraft.world.phys.Vec3 dir = target.position().subtract(owner.position());
                double len = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
                // Knockback is skipped when the target is directly above or below the owner, where
                // no horizontal direction exists.
                if (len > 1e-6) {
                    target.knockback(KNOCKBACK_STRENGTH, -dir.x / len, -dir.z / len);
                }
                // 加古能量槽 +3
                if (owner instanceof ServerPlayer) {
                    net.minecraft.world.entity.ai.attributes.AttributeInstance abilityAttr =
                            owner.getAttribute(com.example.generichenshin.compat.KrcCompat.getAbilityMeterAttribute());
                    if (abilityAttr != null) {
                        // The gain goes into the base value, and this code applies no upper limit.
                        abilityAttr.setBaseValue(abilityAttr.getBaseValue() + ABILITY_GAIN);
                    }
                }
                level.sendParticles(ParticleTypes.EXPLOSION,
                        target.getX(), target.getY() + 1.0, target.getZ(),
                        8, 0.3, 0.3, 0.3, 0.1);
                if (com.example.generichenshin.GenericHenshinMod.LOGGER.isDebugEnabled()) {
                    com.example.generichenshin.GenericHenshinMod.LOGGER.debug(
                            "KabutoZecter: {} hit {} -> {} magic dmg + knockback",
                            owner.getName().getString(), target.getName().getString(), MAGIC_DAMAGE);
                }
            }
        }
    }

    /** 阶段 3：把玩家主手替换为对应的 ZECTER 道具（带临时标记） */
    private void replaceMainHand(ServerPlayer owner) {
        try {
            // 确定变身道具：根据骑士名称
            String riderName = KabutoHenshinController.riderNameFor(ownerUUID);
            Item replacement = null;
            if (riderName != null && riderName.toLowerCase().contains("gatack")) {
                replacement = BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath("kamenridercraft", "gatack_zecter"));
            } else if (riderName != null && riderName.toLowerCase().contains("dark_kabuto")) {
                replacement = BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath("kamenridercraft", "dark_kabuto_zecter"));
            }
            // Falls back to this mod's own zecter item when the rider name contains neither gatack
            // nor dark_kabuto, or when the kamenridercraft lookup yields null or air.
            if (replacement == null || replacement == Items.AIR) {
                replacement = GenericHenshinMod.KABUTO_ZECTER_ITEM.get();
            }
            ItemStack stack = new ItemStack(replacement);
            CompoundTag tag = new CompoundTag();
            // Marks the stack as temporary so code that scans for this flag can tell it from a
            // real item. The current main-hand stack is overwritten here, not saved.
            tag.putBoolean("generic_henshin_temp", true);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            owner.setItemSlot(EquipmentSlot.MAINHAND, stack);
        } catch (Throwable t) {
            // Catches everything, so a failing compat or registry call only logs, and tick still
            // discards the entity afterwards.
            GenericHenshinMod.LOGGER.warn("KabutoZecter: replaceMainHand failed: {}", t.toString());
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with no transition ticks plays the same looping animation in every
        // phase. DATA_MODE does not affect it.
        controllers.add(new AnimationController<>(this, "zecter", 0, state -> {
            // 循环播放 new 动画
            state.setAndContinue(RawAnimation.begin().thenLoop("new"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing key leaves the owner null and the mode unchanged. A missing LifeTicks reads as
        // 0, which restarts the orbit.
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        if (tag.contains("Mode")) this.entityData.set(DATA_MODE, tag.getInt("Mode"));
        lifeTicks = tag.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putInt("Mode", getMode());
        tag.putInt("LifeTicks", lifeTicks);
    }

    /**
     * The entity can be neither clicked nor pushed, so nothing moves it off its scripted path.
     */
    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so comparing it with 64 × 64 = 4096 renders the
        // entity within 64 blocks.
        return distance < 64 * 64;
    }
}
