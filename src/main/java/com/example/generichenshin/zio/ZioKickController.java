/*
 * Runs a server-side rider kick for transformed players whose belt reports a rider name containing
 * "zi_o". tryKick checks the wearer, charges energy, sets the cooldown, broadcasts the start
 * animation and stores a KickState in ACTIVE under the player's UUID. tick, expected once per game
 * tick, measures elapsed ticks from that state to pick a phase: it steers velocity, hits nearby
 * entities through hitNearbyTargets and kickHit, and finally calls endKick to refund energy and
 * drop the entry. tick does nothing until tryKick has registered a state, and isActive and clear
 * let other code query or discard it.
 */
package com.example.generichenshin.zio;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 时王骑士踢状态机。
 *
 * 流程：
 *   1. 蓄力：prepTicks 内锁定水平移动
 *   2. 起跳：至 kickStartTicks 前持续给向上与前向速度
 *   3. 空中踢：持续前冲，每 tick 对 2.5 格内目标爆炸 + kickHit(基础 5 + 下落距离)
 *   4. 落地或超时 → 播放收招动画，KICK_OVER_TICKS 后结束
 *   5. 结束时返还 100 能量（启动消耗 150）
 *
 * 状态保存在本地 Map 中，按玩家 UUID 索引。
 */
public final class ZioKickController {

    private ZioKickController() {}

    /** 踢的类型：动画名与各阶段的 tick 时长。 */
    private enum KickType {
        /**
         * Ten ticks of lift (35 to 45), then the air phase may last 55 ticks, so the timeout falls
         * at elapsed 100.
         */
        ZIO("zio_rider_kick", "zio_rider_kick_over", 35, 45, 55),

        /**
         * Longer wind-up but shorter air phase: 61 + 39 also puts the timeout at elapsed 100.
         */
        ZIO_TRINITY("zio_trinity_rider_kick", "zio_trinity_rider_kick_over", 51, 61, 39);

        final String animName;
        final String kickOverAnimName;
        final int prepTicks;
        final int kickStartTicks;
        final int kickAirMaxTicks;

        KickType(String animName, String kickOverAnimName, int prepTicks, int kickStartTicks, int kickAirMaxTicks) {
            this.animName = animName;
            this.kickOverAnimName = kickOverAnimName;
            this.prepTicks = prepTicks;
            this.kickStartTicks = kickStartTicks;
            this.kickAirMaxTicks = kickAirMaxTicks;
        }
    }

    /**
     * When charged, a finished kick costs 150 and refunds 100 in endKick, so the net cost is 50
     * meter.
     */
    public static final int ENERGY_COST = 150;
    private static final int ENERGY_REFUND = 100;
    /** CD 5s。 */
    private static final int COOLDOWN_TICKS = 5 * 20;

    private static final double DASH_FORWARD = 1.6;
    private static final double JUMP_Y = 0.7;
    private static final double AOE_RADIUS = 2.5;
    private static final int KICK_OVER_TICKS = 20;

    /**
     * Holds at most one entry per player. A present key makes tryKick swallow the key press. The
     * entry is removed by endKick, clear, the player's death, or the finished check in tick.
     */
    private static final Map<UUID, KickState> ACTIVE = new ConcurrentHashMap<>();

    /** 单个玩家的踢状态。 */
    private static final class KickState {
        final int startTick;
        final KickType type;
        boolean finished;
        /**
         * Latch set once, on landing or air timeout. It stops further hits and keeps the finishing
         * animation from being sent twice.
         */
        boolean kickOverPlayed;
        /**
         * Game tick at which the latch was set; KICK_OVER_TICKS is counted from here.
         */
        int kickOverStartTick;

        KickState(int startTick, KickType type) {
            this.startTick = startTick;
            this.type = type;
            this.finished = false;
            this.kickOverPlayed = false;
            this.kickOverStartTick = 0;
        }
    }

    /**
     * 尝试发动骑士踢；已在踢的状态中时返回 true。
     */
    public static boolean tryKick(ServerPlayer sp) {
        try {
            // Each failed check returns false before any state, energy or cooldown is touched.
            if (!KrcCompat.ensureInit()) return false;

            ItemStack boots = sp.getItemBySlot(EquipmentSlot.FEET);
            if (boots.isEmpty() || !KrcCompat.isBelt(boots.getItem())) return false;

            // 仅时王腰带生效
            String name = KrcCompat.getRiderName(boots.getItem());
            // Case-insensitive substring match, so any belt whose rider name contains "zi_o"
            // qualifies; a null name is rejected.
            if (name == null || !name.toLowerCase().contains("zi_o")) return false;

            // 必须已变身
            if (!KrcCompat.isTransformed(sp)) return false;

            // 已在冷却
            if (KrcCompat.getAbilityCooldown(sp) > 0) return false;

            // 已在 kick 状态中（不允许叠加）
            if (ACTIVE.containsKey(sp.getUUID())) return true; // 吞掉按键，不再触发

            // 在水里不让踢
            if (sp.isInWater()) return false;

            // Uses the last form saved for this belt serial, else the belt's first base form, else
            // "". Only an id containing "trinity" selects the longer wind-up; "" falls back to
            // ZIO.
            String formId = currentFormId(sp, boots).toLowerCase();
            KickType type = formId.contains("trinity") ? KickType.ZIO_TRINITY : KickType.ZIO;
            GenericHenshinMod.LOGGER.info("ZioKickController: {} -> 时王骑士踢 anim={} formId={}", sp.getName().getString(), type.animName, formId);

            // 扣能量（创造跳过扣费；扣费失败 = 放弃踢）
            double before = KrcCompat.getAbilityMeter(sp);
            // Creative players skip the charge. A failed consume aborts before the cooldown or
            // state is set.
            if (!sp.isCreative() && !AbilityMeterService.consume(sp, ENERGY_COST, "ZioKick", "kick")) {
                return false;
            }

            // 设冷却
            KrcCompat.setAbilityCooldown(sp, COOLDOWN_TICKS);

            // 播放蓄力动画并记录状态
            sendAnimation(sp, type.animName);
            // All phase timing in tick is relative to this tickCount.
            ACTIVE.put(sp.getUUID(), new KickState(sp.tickCount, type));

            GenericHenshinMod.LOGGER.info("ZioKickController: {} 骑士踢启动 anim={} meter={}",
                    sp.getName().getString(), type.animName, before);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("ZioKickController.tryKick failed: {}", t.toString());
            return false;
        }
    }

    /**
     * 每 tick 推进玩家的踢状态。
     */
    public static void tick(Player player) {
        // Only server players carry state; client-side calls return immediately.
        if (!(player instanceof ServerPlayer sp)) return;
        KickState state = ACTIVE.get(sp.getUUID());
        if (state == null) return;
        // A dead player's entry is dropped without the stop packet or refund that endKick gives.
        if (!sp.isAlive()) { ACTIVE.remove(sp.getUUID()); return; }

        // Example: a ZIO kick started at tickCount 1000 and read at 1050 has elapsed 50, past
        // kickStartTicks 45, so airTicks is 5.
        int elapsed = sp.tickCount - state.startTick;
        KickType type = state.type;
        if (state.finished) { ACTIVE.remove(sp.getUUID()); return; }

        // ========== 阶段 1：蓄力（[0, prepTicks)） ==========
        if (elapsed < type.prepTicks) {
            // 锁定水平移动，保留竖直速度
            sp.setDeltaMovement(0, sp.getDeltaMovement().y, 0);
            // Flagging the player makes the server send the overwritten velocity to the client.
            sp.hurtMarked = true;
            return;
        }

        // ========== 阶段 2：起跳（[prepTicks, kickStartTicks)） ==========
        if (elapsed < type.kickStartTicks) {
            Vec3 look = sp.getLookAngle();
            // 每 tick 给向上速度与较小的前向速度
            sp.setDeltaMovement(look.x * 0.6, JUMP_Y, look.z * 0.6);
            sp.hurtMarked = true;
            return;
        }

        // ========== 阶段 3：空中踢（从 kickStartTicks 开始） ==========
        int airTicks = elapsed - type.kickStartTicks;

        // 收招前每 tick 对范围内目标爆炸并造成踢击伤害
        if (!state.kickOverPlayed) {
            // Runs every air tick until the latch is set, so a target that stays in range is hit
            // repeatedly.
            hitNearbyTargets(sp);
        }

        // 空中每 tick 继续给前向运动速度
        if (!sp.onGround()) {
            Vec3 look = sp.getLookAngle();
            Vec3 motion = sp.getDeltaMovement();
            // Vertical speed is kept, letting gravity bring the player down while horizontal speed
            // follows the look direction.
            sp.setDeltaMovement(look.x * DASH_FORWARD, motion.y, look.z * DASH_FORWARD);
            sp.hurtMarked = true;
        }

        boolean landed = sp.onGround();
        // Whichever comes first, landing or the timeout below, sets the latch. Example: a ZIO kick
        // landing at airTicks 12 ends 20 ticks later, at airTicks 32.
        if (landed && !state.kickOverPlayed) {
            // 落地：播放收招动画
            state.kickOverPlayed = true;
            state.kickOverStartTick = sp.tickCount;
            sendAnimation(sp, type.kickOverAnimName);
        }

        // 超时未触发踢完：也驱动 kickOver 收尾
        if (airTicks >= type.kickAirMaxTicks && !state.kickOverPlayed) {
            state.kickOverPlayed = true;
            state.kickOverStartTick = sp.tickCount;
            sendAnimation(sp, type.kickOverAnimName);
        }

        // 收招动画播放 KICK_OVER_TICKS 后结束
        if (state.kickOverPlayed && (sp.tickCount - state.kickOverStartTick) >= KICK_OVER_TICKS) {
            // endKick removes the entry, so the backstop below cannot run in the same tick.
            endKick(sp);
            return;
        }

        // 卡死清理：空中超时后再容忍 KICK_OVER_TICKS + 10 tick 强制结束
        if (airTicks >= type.kickAirMaxTicks + KICK_OVER_TICKS + 10) {
            // Backstop at airTicks 85 for ZIO (69 for Trinity), past the point where the timeout
            // latch would normally have ended the kick.
            endKick(sp);
        }
    }
    private static void hitNearbyTargets(ServerPlayer sp) {
        if (!(sp.level() instanceof ServerLevel level)) return;
        // The box grows by 2.5 blocks on every side of the player's own bounding box, so reach is
        // not a true radius.
        AABB aabb = sp.getBoundingBox().inflate(AOE_RADIUS);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, aabb,
                e -> e != sp && e.isAlive() && !(e instanceof Player pp && pp.isCreative()));
        for (LivingEntity target : targets) {
            double tx = target.getX(), ty = target.getY(), tz = target.getZ();
            // 零威力爆炸：无来源实体，不破坏方块
            level.explode(null, tx, ty, tz, 0.0F, Level.ExplosionInteraction.NONE);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, tx, ty, tz, 30, 0.2, 0.3, 0.2, 1.0);
            level.playSound(null, tx, ty, tz,
                    SoundEvents.DRAGON_FIREBALL_EXPLODE, net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
            // Every target in the box gets its own effects and kickHit in the same tick.
            kickHit(sp, target);
        }
    }
    private static void endKick(ServerPlayer sp) {
        Level world = sp.level();
        if (world instanceof ServerLevel sl) {
            // 停止踢的动画
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(
                    sl, new com.example.generichenshin.network.StopPlayerAnimationPacket(sp.getId()));
        }
        // 返还能量
        double cur = KrcCompat.getAbilityMeter(sp);
        // Adds the refund to the meter value read at kick end by writing the attribute's base
        // value.
        setAbilityMeter(sp, cur + ENERGY_REFUND);
        ACTIVE.remove(sp.getUUID());
        GenericHenshinMod.LOGGER.info("ZioKickController: {} 骑士踢结束 refunded={} meter={}",
                sp.getName().getString(), ENERGY_REFUND, cur + ENERGY_REFUND);
    }

    /** 踢到一只目标 */
    private static void kickHit(ServerPlayer sp, LivingEntity target) {
        // 基础伤害 5，加上当前下落距离
        float base = 5.0F + sp.fallDistance;

        // 清除下落距离
        sp.resetFallDistance();

        // 推力
        Vec3 kickVec = sp.getLookAngle().scale(1.5);
        target.push(kickVec);
        sp.hurtMarked = true;

        // 增伤效果加法（KRC effect_punch + Strength）
        if (sp.hasEffect(EffectCore.PUNCH)) {
            // PUNCH adds amplifier + 1 and Strength adds (amplifier + 1) * 3. Example: 3 fallen,
            // PUNCH 0 and Strength 0 give 5 + 3 + 1 + 3 = 12.
            base += sp.getEffect(EffectCore.PUNCH).getAmplifier() + 1;
        }
        if (sp.hasEffect(MobEffects.DAMAGE_BOOST)) {
            base += (sp.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
        }

        // 以骑士踢伤害类型结算
        var dtKey = sp.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE).getOrThrow(
                com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes.RIDER_KICK);
        // The kicker is both the direct and the causing entity.
        net.minecraft.world.damagesource.DamageSource src = new net.minecraft.world.damagesource.DamageSource(dtKey, sp, sp);
        target.hurt(src, base);

        // 命中视觉
        Level world = sp.level();
        if (world instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.EXPLOSION, sp.getX(), sp.getY() + 0.5, sp.getZ(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        // 目标血量低于三分之一时附加爆炸效果
        if (target.getHealth() < target.getMaxHealth() / 3.0F) {
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    EffectCore.EXPLODE, 40, 3, false, true));
        }
    }

    /**
     * True from tryKick's registration until any removal path runs.
     */
    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    public static void clear(UUID uuid) {
        // Drops state with no refund or stop packet.
        ACTIVE.remove(uuid);
    }

    /**
     * Returns "" rather than null when neither a saved form nor base forms exist.
     */
    private static String currentFormId(ServerPlayer sp, ItemStack boots) {
        String serial = KrcCompat.ensureBeltSerial(boots);
        String last = com.example.generichenshin.config.HenshinConfig.lastForm(sp.getUUID(), serial);
        if (last != null && !last.isEmpty()) return last;
        List<String> bases = KrcCompat.getBeltBaseFormIds(boots.getItem());
        return bases == null || bases.isEmpty() ? "" : bases.get(0);
    }

    private static void setAbilityMeter(LivingEntity entity, double value) {
        AttributeInstance attr = entity.getAttribute(KrcCompat.getAbilityMeterAttribute());
        // Silently does nothing if the entity lacks the meter attribute.
        if (attr != null) attr.setBaseValue(value);
    }

    private static void sendAnimation(ServerPlayer sp, String name) {
        if (name == null || name.isEmpty()) return;
        Level world = sp.level();
        if (!(world instanceof ServerLevel sl)) return;
        // Goes to every player in the kicker's dimension, so all nearby clients play the same
        // animation.
        PacketDistributor.sendToPlayersInDimension(sl,
                new PlayerAnimationPacket(sp.getId(), name));
    }
}
