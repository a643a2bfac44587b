/*
 * Runs two timed skills for a transformed player whose feet slot holds the century king sun driver
 * belt item: a short dash along the look direction that damages nearby entities and drags the
 * first one hit, and a jump kick that follows a fixed tick timeline. The entry methods check the
 * form, the cooldown and the energy, then start an animation and store a per-player state object
 * in a concurrent map. onPlayerTick advances each stored state by one tick, applying velocity,
 * particles and hits, and removes the state at its end tick. Punch hits may add a blood marker to
 * a map shared by all players and keyed by target UUID; every player's tick walks that map to emit
 * particle batches until the marker expires. Death, logout and leave-level events drop the
 * matching entries, and clients learn about animations and the kick input lock only through the
 * packets sent here.
 */
package com.example.generichenshin.blacksun;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.AmazonKickLockPayload;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;
import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * 黑太阳（百王太阳驱动器 century_king_sun_driver，已变身）技能。
 *
 * <p>技能一（{@link #tryPunch}）：动作 {@code black_sun_jn1}，消耗 100 点能量。
 * <ul>
 *   <li>动作共 <b>21 tick</b>，前 <b>12 tick</b> 按玩家<b>视线方向</b>冲刺（水平 x1.5 / y0.3）。</li>
 *   <li>冲刺期间前方正方形范围内敌人受到 15~25 魔法伤害；首个命中者贴附在玩家<b>手前方</b>随动。</li>
 *   <li>被打者：首次标记流血时附加中毒 2 秒；当前血量 &lt;1/3 时附加 {@link EffectCore#EXPLODE}。</li>
 * </ul>
 *
 * <p>技能二（{@link #tryKick}）：动作 {@code black_sun_jn2_1}，消耗 150 点能量，仅在地面可用。
 * <ul>
 *   <li>第 20 tick 切至 {@code black_sun_jn2_2}。</li>
 *   <li>第 35 tick 起跳并<b>锁定输入</b>；空中下落速度受限；第 53 tick 朝视线方向<b>高速水平前冲</b>。</li>
 *   <li>第 56 tick 起至落地前每 tick 判定命中：25~45 魔法伤害。</li>
 *   <li>第 83 tick 后落地即解锁输入，第 100 tick 结束。</li>
 * </ul>
 *
 * <p>技能进度由服务端 {@link #tickPunch}/{@link #tickKick} 按 tick 节拍驱动。
 */
public final class BlackSunSkillService {
    /**
     * All members are static, so the class is never instantiated.
     */
    private BlackSunSkillService() {
    }

    // ===== 动作资源 =====
    private static final String ANIM_JN1 = "black_sun_jn1";
    /** 技能二第一段（起跳 + 下降）动作键——对应资源 black_sun_jn2_1。 */
    private static final String ANIM_JN2_PRE = "black_sun_jn2_1";
    /** 技能二第二段动作键——第 20 tick 由 black_sun_jn2_1 切入。 */
    private static final String ANIM_JN2_KICK = "black_sun_jn2_2";

    // ===== 参数 =====
    /** 技能一（剑式冲刺）能量消耗。 */
    private static final double PUNCH_ENERGY = 100.0;
    /** 技能二（1 号踢）能量消耗。 */
    private static final double KICK_ENERGY = 150.0;
    /** 技能冷却（tick）。 */
    private static final int COOLDOWN_TICKS = 100;
    /**
     * Total length of skill one. tickPunch removes the state and stops the animation once its
     * counter reaches this value, so the red particles and the carry run for 21 ticks, while the
     * dash and hits run only for the first 12.
     */
    private static final int ANIM_TOTAL_TICKS = 21;
    /** 技能一冲刺窗口（冲刺到此 tick 结束）。 */
    private static final int PUNCH_DASH_TICKS = 12;
    /** 技能一冲刺水平方向速度倍率。 */
    private static final double PUNCH_DASH_SPEED = 1.5;
    /** 技能一冲刺 y 方向速度倍率。 */
    private static final double PUNCH_DASH_Y = 0.3;
    /**
     * A hit deals MIN + r * (MAX - MIN), where r is in [0,1). For example, r = 0.5 gives 15 + 0.5
     * * 10 = 20 damage.
     */
    private static final float PUNCH_HIT_MIN = 15.0F;
    private static final float PUNCH_HIT_MAX = 25.0F;

    /** 判定中心位于玩家前方的距离（格）。 */
    private static final double HIT_FORWARD = 0.5;
    /** 技能一攻击范围正方形半边长（格）。 */
    private static final double HIT_RANGE = 1.75;

    /** 技能二冲刺水平速度倍率。 */
    private static final double KICK_DASH_SPEED = 4.25;
    /** 技能二命中判定向下延伸距离（格）。 */
    private static final double KICK_DOWN_REACH = 3.0;

    /**
     * Knockback is the look vector scaled by this value and passed to push; both skills use it.
     * Looking level along +x pushes the target by (1.5, 0, 0).
     */
    private static final double HIT_KNOCKBACK = 1.5;

    /** 攻击命中后，被击者贴附于玩家手前方的距离（格）。 */
    private static final double CARRY_AHEAD = 0.8;
    /** 贴附高度偏移（格）。 */
    private static final double CARRY_LIFT = 0.8;

    /**
     * A single shared generator for the damage rolls of both skills.
     */
    private static final Random RANDOM = new Random();

    // ===== 技能二节拍（tick） =====
    private static final int PRE_ANIM_TICKS = 20;
    /**
     * On exactly this tick the kick replaces all velocity with a straight upward jump and turns
     * the input lock on.
     */
    private static final int KICK_JUMP_TICK = 35;
    private static final double KICK_JUMP_VELOCITY = 1.6562;
    /**
     * Cap on falling speed between the jump tick and the land tick. A vertical speed of -0.9 is
     * raised to -0.4813, while -0.2 and any upward speed are left alone.
     */
    private static final double KICK_GLIDE_VY = -0.4813;
    /**
     * On this tick the horizontal velocity is set from the look direction; the vertical speed is
     * kept.
     */
    private static final int KICK_DASH_TICK = 53;
    /**
     * Hit checks begin three ticks after the dash and repeat every tick until the landed flag is
     * set.
     */
    private static final int KICK_HIT_START_TICK = 56;
    /**
     * Touching the ground only counts as landing from this tick on. Before it, standing on the
     * ground does not release the input lock.
     */
    private static final int KICK_LAND_TICK = 83;
    /**
     * The normal end of the kick: the state is removed, input is unlocked and the animation is
     * stopped.
     */
    private static final int KICK_END_TICK = 100;

    /**
     * Kick damage is 25 + r * 20. For example, r = 0.25 gives 30.
     */
    private static final float KICK_HIT_MIN = 25F;
    private static final float KICK_HIT_MAX = 45F;
    private static final double KICK_JUMP_Y_OFFSET = 1.0;

    /** 技能二超时（tick），到达即强制结束。 */
    private static final int KICK_TIMEOUT = KICK_END_TICK + 5;
    /** GUST 粒子的 Y 偏移缩放（三个）。 */
    private static final float[] GUST_Y_SCALES = {0.33f, 0.66f, 1.0f};
    /** 鲜血粒子单色（纯红）。 */
    private static final Vector3f BLOOD_RED = new Vector3f(1.0f, 0.06f, 0.06f);
    /** 鲜血标记持续时间（tick，2 秒）。 */
    private static final int BLOOD_TICKS = 40;
    /** 每 4 tick 补发一批鲜血粒子。 */
    private static final int BLOOD_INTERVAL = 4;
    /** 每批鲜血粒子数量。 */
    private static final int BLOOD_DUST_PER_BATCH = 24;
    /**
     * Damage-indicator particles added to each blood batch, alongside the red dust.
     */
    private static final int BLOOD_DAMAGE_PER_BATCH = 4;

    /** 冲刺时每 tick 生成的红色粒子数量。 */
    private static final int RED_PARTICLE_COUNT = 10;

    /** 技能二起跳前的粒子颜色——白 / 粉。 */
    private static final Vector3f PARTICLE_WHITE = new Vector3f(1.0f, 1.0f, 1.0f);
    private static final Vector3f PARTICLE_PINK = new Vector3f(1.0f, 0.65f, 0.75f);
    /** 每种颜色每 tick 生成粒子数。 */
    private static final int CROSS_PARTICLE_PER_COLOR = 5;
    /** 技能二白 / 粉粒子开始时间（tick）。 */
    private static final int PRE_CROSS_TICK = 10;

    // ===== 黑太阳皮带校验 =====
    private static final String BELT_CENTURY_KING_SUN_DRIVER = "kamenridercraft:century_king_sun_driver";

    /** 技能一剑式冲刺中的状态：已命中实体 + 首个贴附目标。 */
    private static final class PunchState {
        /**
         * Incremented at the start of each tickPunch, so the first processed tick is 1 and the
         * dash covers ticks 1 to 12.
         */
        int tick;
        /**
         * UUIDs already hit during this punch. Set.add returns false for a repeat, so each entity
         * takes damage at most once per punch.
         */
        final Set<UUID> stuck = ConcurrentHashMap.newKeySet();
        /** 当前贴附于玩家手前方的目标（随玩家移动看向随动），无则 null。 */
        UUID grabbed;
    }

    /** 技能二状态。 */
    private static final class KickState {
        /**
         * The same 1-based counter as the punch, advanced once per player tick while the state
         * exists.
         */
        int tick;
        /** 第 83 tick 后落地即置位，提前解除输入锁定。 */
        boolean landed;
    }

    /**
     * Presence of a player's UUID here means skill one is running, and onPlayerTick checks this
     * map. A new put replaces any earlier state for that player.
     */
    private static final Map<UUID, PunchState> ACTIVE_PUNCH = new ConcurrentHashMap<>();
    /**
     * The kick state per player UUID, read and removed by tickKick and the cleanup handlers.
     */
    private static final Map<UUID, KickState> ACTIVE_KICK = new ConcurrentHashMap<>();

    // ===== 被击者鲜血粒子管理 =====
    // key: 被击者 UUID, value: [标记起始 gameTime, 上次补发 gameTime]，标记持续 BLOOD_TICKS tick
    private static final Map<UUID, long[]> BLOOD_MARKERS = new ConcurrentHashMap<>();

    // ============================================================
    // 技能入口
    // ============================================================

    /** 技能一入口：剑式冲刺 + 抓取。 */
    public static boolean tryPunch(ServerPlayer player) {
        // The only path that returns false. Every later early exit returns true even though
        // nothing starts.
        if (!isBlackSunForm(player)) {
            return false;
        }
        UUID id = player.getUUID();
        // While the shared ability cooldown is above zero, nothing happens and no energy is spent.
        if (KrcCompat.getAbilityCooldown(player) > 0) {
            return true;
        }
        // Creative players skip the energy check. Otherwise, a failed consume shows the
        // insufficient-energy message in the action bar, and no cooldown or state is set.
        if (!player.isCreative() && !AbilityMeterService.consume(player, PUNCH_ENERGY, "BlackSunSkill", "jn1")) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return true;
        }
        // The cooldown covers both skills and is set before the state is created, so another
        // tryPunch or tryKick during the 100 ticks does nothing.
        KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
        sendPlayerAnimation(player, ANIM_JN1);
        // A fresh state with tick 0, no hits and no grabbed target; tickPunch starts driving it on
        // the next player tick.
        ACTIVE_PUNCH.put(id, new PunchState());
        // The level check avoids building the log arguments when debug logging is off.
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("BlackSunSkill: {} 技能一 jn1 触发（-{} 能量，冷却 {}t，剑式冲刺 12t + 抓取）",
                    player.getName().getString(), PUNCH_ENERGY, COOLDOWN_TICKS);
        }
        return true;
    }

    /**
     * 技能二入口：1 号踢。
     * <p>非黑太阳形态返回 false；不在地面、在水中或鞘翅飞行时不触发。
     * 动作 black_sun_jn2_1 开始，第 20 tick 切入 black_sun_jn2_2，第 35 tick 起跳，
     * 第 53 tick 前冲，第 56 tick 起判定命中。
     */
    public static boolean tryKick(ServerPlayer player) {
        if (!isBlackSunForm(player)) {
            return false;
        }
        // The kick can only start from the ground, out of water and not gliding; otherwise it
        // returns true without spending energy or setting a cooldown.
        if (!player.onGround() || player.isInWater() || player.isFallFlying()) {
            return true;
        }
        UUID id = player.getUUID();
        if (KrcCompat.getAbilityCooldown(player) > 0) {
            return true;
        }
        if (!player.isCreative() && !AbilityMeterService.consume(player, KICK_ENERGY, "BlackSunSkill", "jn2")) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return true;
        }
        // Uses the same shared cooldown as skill one.
        KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
        sendPlayerAnimation(player, ANIM_JN2_PRE);
        // A new state starts at tick 0 with landed false; the input lock is not sent until the
        // jump tick.
        ACTIVE_KICK.put(id, new KickState());
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("BlackSunSkill: {} 技能二 jn2 触发（-{} 能量，冷却 {}t，1 号踢起跳 + 25~45 魔法伤害）",
                    player.getName().getString(), KICK_ENERGY, COOLDOWN_TICKS);
        }
        return true;
    }

    // ============================================================
    // tick 驱动（两个技能共用入口）
    // ============================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players are processed, so all skill state is advanced on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.getUUID();

        // 流血标记独立于技能进度，每 tick 先处理。
        tickBloodMarkers(player);

        // Blood markers are handled above regardless; the skill logic runs only when this player
        // has a punch or kick in progress.
        boolean active = ACTIVE_PUNCH.containsKey(id) || ACTIVE_KICK.containsKey(id);
        if (!active) {
            return;
        }
        // If the player leaves the form mid-skill, both states and any blood marker under the
        // player's own UUID are dropped, input is unlocked and the animation is stopped.
        if (!(KrcCompat.isTransformed(player) && isBlackSunForm(player))) {
            clear(id);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }
        // Both methods are called every tick; each returns at once when its own state is absent.
        tickPunch(player, id);
        tickKick(player, id);
    }

    /** 技能一节拍：动作 21 tick；前 12 tick 按视线方向冲刺（x1.5 / y0.3）。 */
    private static void tickPunch(ServerPlayer player, UUID id) {
        PunchState state = ACTIVE_PUNCH.get(id);
        if (state == null) {
            return;
        }
        // Incremented before any checks, so comparisons use ticks counted from 1.
        state.tick++;

        // Hits are checked only during the dash window, so targets that enter the box after tick
        // 12 are not damaged.
        if (state.tick <= PUNCH_DASH_TICKS) {
            Vec3 dir = player.getLookAngle();
            // Velocity is replaced, not added, each tick. Vertical movement is damped to 0.3 of
            // the look y, so looking straight down gives -0.3.
            player.setDeltaMovement(new Vec3(dir.x * PUNCH_DASH_SPEED, dir.y * PUNCH_DASH_Y, dir.z * PUNCH_DASH_SPEED));
            // Setting hurtMarked makes the server send the new velocity to the player's client,
            // which would otherwise keep its own predicted motion.
            player.hurtMarked = true;
            doPunchDamage(player, state);
        }
        // Particles are sent every tick of the full 21-tick action, 0.8 blocks ahead at chest
        // height.
        if (player.level() instanceof ServerLevel level) {
            Vec3 dir = player.getLookAngle();
            level.sendParticles(new DustParticleOptions(BLOOD_RED, 1.0F),
                    player.getX() + dir.x * 0.8, player.getY() + 1.45, player.getZ() + dir.z * 0.8,
                    RED_PARTICLE_COUNT, 0.12, 0.08, 0.12, 0.02);
        }

        // Runs after the damage step, so the grabbed target follows the current look even after
        // the dash ends.
        carryGrabbed(player, state);

        // At tick 21 the state is dropped; the grabbed target is simply no longer moved.
        if (state.tick >= ANIM_TOTAL_TICKS) {
            ACTIVE_PUNCH.remove(id);
            stopPlayerAnimation(player);
        }
    }

    /**
     * Drives the kick timeline one tick per call. Several phases are checked in order, and the
     * timeout, landing and end checks come first so that a finished kick returns before any
     * movement or hits.
     */
    private static void tickKick(ServerPlayer player, UUID id) {
        KickState k = ACTIVE_KICK.get(id);
        if (k == null) {
            return;
        }
        k.tick++;
        // A hard stop at tick 105 that also unlocks input and stops the animation.
        if (k.tick >= KICK_TIMEOUT) {
            ACTIVE_KICK.remove(id);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }
        // The landed flag is set at most once, on the first grounded tick from 83 on. It stops
        // later particles and hits.
        if (k.tick >= KICK_LAND_TICK && player.onGround() && !k.landed) {
            k.landed = true;
            // Reduces the stored fall distance by 10%, for example from 20 to 18.
            player.fallDistance *= 0.9f;
            sendKickLock(player, false);
        }
        // Reaching tick 100 ends the kick whether or not the player has landed.
        if (k.tick >= KICK_END_TICK) {
            ACTIVE_KICK.remove(id);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }
        // 粒子展示：第 10~20 tick，玩家前方 0.25 格，y +1.3 格。
        if (k.tick >= PRE_CROSS_TICK && k.tick <= PRE_ANIM_TICKS && player.level() instanceof ServerLevel level) {
            // Ticks 10 to 20 send white and pink dust 0.25 blocks ahead using only the horizontal
            // look components.
            Vec3 dir = player.getLookAngle();
            double px = player.getX() + dir.x * 0.25;
            double py = player.getY() + 1.3;
            double pz = player.getZ() + dir.z * 0.25;
            level.sendParticles(new DustParticleOptions(PARTICLE_WHITE, 1.0F), px, py, pz,
                    CROSS_PARTICLE_PER_COLOR, 0.2, 0.1, 0.2, 0.02);
            level.sendParticles(new DustParticleOptions(PARTICLE_PINK, 1.0F), px, py, pz,
                    CROSS_PARTICLE_PER_COLOR, 0.2, 0.1, 0.2, 0.02);
        }

        // Switches the broadcast animation to the second part exactly once, at tick 20.
        if (k.tick == PRE_ANIM_TICKS) {
            sendPlayerAnimation(player, ANIM_JN2_KICK);
        }

        // 第 35 tick：起跳 + 开启输入锁定。
        if (k.tick == KICK_JUMP_TICK) {
            // Horizontal velocity is zeroed so the jump goes straight up.
            player.setDeltaMovement(new Vec3(0, KICK_JUMP_VELOCITY, 0));
            player.hurtMarked = true;
            // The lock is sent only to the kicking player and stays on until landing, a hit, the
            // end, the timeout or leaving the form.
            sendKickLock(player, true);
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("BlackSunSkill: {} 骑士踢起跳（tick {}）→ 输入锁定 ON",
                        player.getName().getString(), k.tick);
            }
        }
        // 第 36~82 tick：空中下落速度上限。
        if (k.tick > KICK_JUMP_TICK && k.tick < KICK_LAND_TICK && !player.onGround()) {
            // Applies only while airborne between ticks 36 and 82, capping only downward speed.
            Vec3 mv = player.getDeltaMovement();
            if (mv.y < KICK_GLIDE_VY) {
                player.setDeltaMovement(new Vec3(mv.x, KICK_GLIDE_VY, mv.z));
            }
        }
        // 第 53 tick：冲刺——方向 + 速度。
        if (k.tick == KICK_DASH_TICK) {
            // The look vector is taken on this single tick, so the dash direction is fixed unless
            // the look is read again.
            Vec3 d = player.getLookAngle();
            // For example, a look of (0.6, 0, 0.8) gives horizontal velocity (2.55, 0.8 * 0
            // ignored, 3.4); the current vertical speed is kept.
            player.setDeltaMovement(new Vec3(d.x * KICK_DASH_SPEED, player.getDeltaMovement().y, d.z * KICK_DASH_SPEED));
            player.hurtMarked = true;
        }
        // 第 53 tick 起至落地前补发红色粒子。
        if (k.tick >= KICK_DASH_TICK && !k.landed
                && player.level() instanceof ServerLevel level) {
            // A red trail is sent each tick from the dash until landing, near foot height.
            Vec3 dir = player.getLookAngle();
            level.sendParticles(new DustParticleOptions(BLOOD_RED, 1.0F),
                    player.getX() + dir.x * 0.35, player.getY() + 0.35, player.getZ() + dir.z * 0.35,
                    RED_PARTICLE_COUNT, 0.12, 0.08, 0.12, 0.02);
        }
        // 第 56 tick 起至落地前每 tick 判定一次命中。
        if (k.tick >= KICK_HIT_START_TICK && !k.landed) {
            // There is no per-target set here, so an entity that stays inside the box is damaged
            // on every tick from 56 until landing.
            doKickDamage(player);
        }
    }

    /** 在玩家位置生成 GUST 粒子轨迹。 */
    private static void spawnGustTrail(ServerPlayer player) {
        // Sends three gust particles at the player's position with random vertical offsets.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        for (float scale : GUST_Y_SCALES) {
            // nextInt(-1, 2) yields -1, 0 or 1. With a scale of 0.66 the offset therefore falls
            // within (-0.66, 0.66) and is zero one third of the time.
            double yOffset = level.random.nextFloat() * scale * level.random.nextInt(-1, 2);
            level.sendParticles(ParticleTypes.GUST,
                    player.getX(), player.getY() + yOffset, player.getZ(), 1, 0, 0, 0, 0);
        }
    }

    // ============================================================
    // 判定与效果
    // ============================================================

    /**
     * 技能一冲刺命中：视线方向正方形范围（{@link #HIT_RANGE}）内敌人 → 15~25 魔法伤害 +
     * 首次标记流血时中毒 40 tick + 当前血量 &lt;1/3 时附加 {@link EffectCore#EXPLODE} 40 tick。
     * 首个命中者贴附到玩家手前方随动。<b>每名敌人每次冲刺只造成一次伤害</b>。
     */
    private static void doPunchDamage(ServerPlayer player, PunchState state) {
        // Particle, sound and lookup calls below need the server level type.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // 攻击方向：朝视线。判定中心为玩家前方 0.5 格。
        Vec3 dir = player.getLookAngle();
        // Only the horizontal look components move the center, so looking up or down does not
        // shift the box vertically. Looking along +x puts the center 0.5 blocks ahead of the feet.
        Vec3 center = player.position().add(dir.x * HIT_FORWARD, 0, dir.z * HIT_FORWARD);
        // A zero-size box grown by 1.75 on every side gives a 3.5-block cube centered at foot
        // height, spanning from 1.75 below to 1.75 above.
        AABB box = new AABB(center, center).inflate(HIT_RANGE);
        boolean hitAny = false;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive())) {
            UUID tid = target.getUUID();
            // An entity already hit by this punch is skipped before any damage or effect.
            if (!state.stuck.add(tid)) {
                continue;
            }
            // The damage roll is made once per target.
            float dmg = PUNCH_HIT_MIN + RANDOM.nextFloat() * (PUNCH_HIT_MAX - PUNCH_HIT_MIN);
            target.push(dir.scale(HIT_KNOCKBACK));
            player.hurtMarked = true;
            target.hurt(player.damageSources().magic(), dmg);
            hitAny = true;
            // markBlood returns true only when the target had no marker, so poison is applied only
            // on first marking. The marker map is shared, so a target still marked by any punch
            // gets no new poison.
            if (markBlood(level, target)) {
                applyPoison(target);
            }
            // 血量 <1/3 → 附加爆炸效果
            if (target.getHealth() < target.getMaxHealth() / 3.0F) {
                // Records this player as the caster for the target before the explode effect is
                // applied.
                ExplodeCasterRegistry.put(target.getUUID(), player.getUUID());
                // Explode effect for 40 ticks at amplifier 3, not ambient, with visible particles.
                // The health check runs after the damage, so the hit itself can bring the target
                // under one third.
                target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
            }
            // Only the first entity hit in a punch is grabbed; later hits take damage but are not
            // moved to the hand.
            if (state.grabbed == null) {
                state.grabbed = tid;
                carryToHand(player, target, dir);
            }
        }
        // One sound and one explosion particle per tick, however many entities were hit.
        if (hitAny) {
            level.playSound(null, center.x, center.y + 1.0, center.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.3F, 1.1F);
            level.sendParticles(ParticleTypes.EXPLOSION,
                    center.x, center.y + 1.0, center.z, 1, 0, 0, 0, 0);
        }
    }

    /** 把被击者瞬移到玩家手前方（{@link #CARRY_AHEAD} 格），朝向跟随玩家。 */
    private static void carryToHand(ServerPlayer player, LivingEntity target, Vec3 dir) {
        // Any exception while moving the target is logged at debug level and swallowed, so the
        // tick continues.
        try {
            // A riding target is dismounted first so that it can be repositioned.
            if (target.isPassenger()) {
                target.stopRiding();
            }
            if (target instanceof Mob mob) {
                // Stopping a mob's path stops its navigation from steering it away from the hand
                // position.
                mob.getNavigation().stop();
            }
            // Clearing the velocity keeps leftover knockback from carrying the target past the
            // hand.
            target.setDeltaMovement(Vec3.ZERO);
            double x = player.getX() + dir.x * CARRY_AHEAD;
            double y = player.getY() + CARRY_LIFT;
            double z = player.getZ() + dir.z * CARRY_AHEAD;
            // Places the target 0.8 blocks ahead horizontally and 0.8 blocks up, turned to the
            // player's yaw and pitch.
            target.moveTo(x, y, z, player.getYRot(), player.getXRot());
            target.setYHeadRot(player.getYRot());
            target.setYBodyRot(player.getYRot());
            // Marks the target so its new velocity is sent to clients.
            target.hurtMarked = true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("BlackSunSkill: carry failed: {}", t.toString());
        }
    }

    /** 每 tick 把已贴附目标维持在玩家手前方（看向随玩家转身）。 */
    private static void carryGrabbed(ServerPlayer player, PunchState state) {
        // Nothing to do until a punch has grabbed someone.
        if (state.grabbed == null) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // If the target can't be found in this level or is dead, the grab is cleared for good and
        // later ticks return early.
        if (!(level.getEntity(state.grabbed) instanceof LivingEntity target)
                || !target.isAlive()) {
            state.grabbed = null;
            return;
        }
        // Uses the look vector of this tick, so the target swings around as the player turns.
        carryToHand(player, target, player.getLookAngle());
    }

    /**
     * 技能二起跳后命中：朝视线方向的前方矩形区域（{@link #HIT_RANGE} 水平 /
     * {@link #KICK_DOWN_REACH} 格垂直下探）内敌人 → 25~45 魔法伤害；
     * 当前血量 &lt;1/3 时附加 {@link EffectCore#EXPLODE} 40 tick。有命中则停止动作并解除输入锁定。
     */
    private static void doKickDamage(ServerPlayer player) {
        // Uses the same level check as the punch damage.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 pos = player.position();
        Vec3 dir = player.getLookAngle();
        // 判定中心为玩家前方 0.5 格
        Vec3 center = pos.add(dir.x * HIT_FORWARD, 0, dir.z * HIT_FORWARD);
        // An asymmetric box: 3 blocks below the feet and 1.75 above, 3.5 blocks wide, so it can
        // reach targets under a falling player.
        AABB box = new AABB(
                center.x - HIT_RANGE, center.y - KICK_DOWN_REACH, center.z - HIT_RANGE,
                center.x + HIT_RANGE, center.y + HIT_RANGE, center.z + HIT_RANGE);
        boolean hitAny = false;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive())) {
            // A new damage roll for each target on each tick.
            float dmg = KICK_HIT_MIN + RANDOM.nextFloat() * (KICK_HIT_MAX - KICK_HIT_MIN);
            target.push(dir.scale(HIT_KNOCKBACK));
            player.hurtMarked = true;
            target.hurt(player.damageSources().magic(), dmg);
            // One explosion particle is sent at the player's position for each target hit.
            level.sendParticles(ParticleTypes.EXPLOSION,
                    player.getX(), player.getY() + 0.5, player.getZ(), 1, 0, 0, 0, 0);
            hitAny = true;

            // 血量 <1/3 → 与技能一一致附加爆炸效果
            if (target.getHealth() < target.getMaxHealth() / 3.0F) {
                ExplodeCasterRegistry.put(target.getUUID(), player.getUUID());
                target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
            }
        }
        // A hit stops the animation and unlocks input, but the ACTIVE_KICK entry stays, so the
        // timeline keeps running until landing, the end or the timeout.
        if (hitAny) {
            level.playSound(null, center.x, center.y + 1.0, center.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.3F, 1.1F);
            stopPlayerAnimation(player);
            sendKickLock(player, false);
        }
    }

    /** 标记被击者持续红色粒子：记录起始时间；首次标记返回 true。 */
    private static boolean markBlood(ServerLevel level, LivingEntity target) {
        // Both slots start at the current game time: the first is the marking time and the second
        // is the time of the last batch.
        long gameTime = level.getGameTime();
        long[] times = new long[] { gameTime, gameTime };
        // putIfAbsent keeps an existing marker unchanged, so repeat hits do not extend the 40-tick
        // lifetime.
        return BLOOD_MARKERS.putIfAbsent(target.getUUID(), times) == null;
    }

    private static void applyPoison(LivingEntity target) {
        // Poison for 40 ticks at amplifier 2, not ambient, with visible particles.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 2, false, true));
    }

    /** 每 4 tick 在被击者身体中部补发一批鲜血粒子；标记到期或目标失效后清除。 */
    private static void tickBloodMarkers(ServerPlayer player) {
        // The marker map is shared by all players and walked on each player's tick. Because
        // batches are gated by game time, several players in one level still give one batch per 4
        // game ticks. Markers whose entity is not found in this player's level are skipped.
        if (BLOOD_MARKERS.isEmpty() || !(player.level() instanceof ServerLevel level)) {
            // The shared map is empty most of the time, so this check skips the walk cheaply.
            return;
        }
        // Compared with each marker's stored times; markers created in another dimension use that
        // level's game time.
        long gameTime = level.getGameTime();
        var it = BLOOD_MARKERS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            long[] times = entry.getValue();
            // Expiry is checked before the entity lookup, so markers whose entity is missing still
            // expire. A marker set at 1000 is removed at 1040.
            if (gameTime - times[0] >= BLOOD_TICKS) {
                it.remove();
                continue;
            }
            // Not found in this level means another player's tick may handle it, so the entry is
            // kept.
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity target)) continue;
            if (!target.isAlive()) {
                it.remove();
                continue;
            }
            // A marker set at 1000 has its first batch at 1004, then at 1008 and so on, with the
            // last one at 1036.
            if (gameTime - times[1] >= BLOOD_INTERVAL) {
                times[1] = gameTime;
                spawnBlood(level, target);
            }
        }
    }

    private static void spawnBlood(ServerLevel level, LivingEntity target) {
        double x = target.getX();
        // Particles are centered at half the bounding-box height.
        double y = target.getY() + target.getBbHeight() / 2.0;
        double z = target.getZ();
        level.sendParticles(new DustParticleOptions(BLOOD_RED, 1.0F), x, y, z,
                BLOOD_DUST_PER_BATCH, 0.45, 0.35, 0.45, 0.02);
        // Damage-indicator particles are added at the same point with a smaller spread.
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, x, y, z,
                BLOOD_DAMAGE_PER_BATCH, 0.3, 0.3, 0.3, 0.0);
    }

    // ============================================================
    // 形态校验 + 清理
    // ============================================================

    /** 当前是否处于「黑太阳（百王太阳驱动器）」形态：已变身 + 脚部槽位为百王太阳驱动器皮带。 */
    private static boolean isBlackSunForm(ServerPlayer player) {
        // Any exception from the compatibility layer counts as not being in the form.
        try {
            // Both the compatibility layer and the transformed state must hold before the belt is
            // checked.
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) {
                return false;
            }
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            // An empty feet slot fails the check before the registry lookup.
            return !feet.isEmpty() && isBlackSunBelt(feet.getItem());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("BlackSunSkill: form check failed: {}", t.toString());
            return false;
        }
    }

    private static boolean isBlackSunBelt(Item item) {
        // Looks up the item's registry id to compare it with the belt id.
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        if (key == null) {
            return false;
        }
        // The id is compared as a full namespace:path string.
        return BELT_CENTURY_KING_SUN_DRIVER.equals(key.toString());
    }

    /**
     * Removes every entry stored under this UUID from all three maps; it sends no packets, so
     * callers that need to unlock input must do so separately.
     */
    public static void clear(UUID id) {
        ACTIVE_PUNCH.remove(id);
        ACTIVE_KICK.remove(id);
        BLOOD_MARKERS.remove(id);
    }

    /**
     * Dying players lose all skill state; for other entities only their blood marker is dropped.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        } else {
            // Removes the marker of a dead target so no more particles are sent for it.
            BLOOD_MARKERS.remove(event.getEntity().getUUID());
        }
    }

    /**
     * Drops state on logout so that a returning player's UUID does not resume an old skill.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    /**
     * Fires for any entity leaving a level, including dimension changes.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        var entity = event.getEntity();
        // Guards against an event without an entity.
        if (entity == null) {
            return;
        }
        // A marked entity that leaves stops being tracked.
        BLOOD_MARKERS.remove(entity.getUUID());
        // Player skill state is dropped too, without unlocking input.
        if (entity instanceof ServerPlayer) {
            ACTIVE_PUNCH.remove(entity.getUUID());
            ACTIVE_KICK.remove(entity.getUUID());
        }
    }

    // ============================================================
    // 网络辅助
    // ============================================================

    /** 向同维度玩家广播角色动画（black_sun_jn1 / jn2_1 / jn2_2）。 */
    private static void sendPlayerAnimation(ServerPlayer player, String animationName) {
        // Every player in the same dimension receives the animation, keyed by the entity network
        // id.
        if (player.level() instanceof ServerLevel sl) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animationName));
        }
    }

    /** 停止角色动画。 */
    private static void stopPlayerAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }

    /** 技能二输入锁定开关（复用 AmazonKickLockPayload）。 */
    private static void sendKickLock(ServerPlayer player, boolean active) {
        // Only the kicking player receives the lock flag.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new AmazonKickLockPayload(active));
    }
}
