/*
 * Runs a timed, server-side punch skill for players transformed into particular belt forms.
 * tryPunch checks the form, the cooldown and the energy, then starts the cooldown, broadcasts the
 * animation and stores a fresh PunchState in ACTIVE_PUNCH. Each post player tick then advances
 * that state through tickPunch: on ticks 18 to 25 it drives the player along their look direction
 * and spawns hand particles; from tick 18 on it damages nearby targets. At tick 26 it halts
 * horizontal motion, drops the state and stops the animation. The death, logout and leave-level
 * handlers remove state so a stale entry is never advanced.
 */
package com.example.generichenshin.agito;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Agito 骑士拳技能。
 *
 * <p>Ground / Burning / Shining 三形态可触发：</p>
 * <ul>
 *   <li>服务端播放 agito_jn1 动画并向前冲刺。</li>
 *   <li>命中前方判定范围（半径 1.5 格）内的生物，伤害 15~20，击退，并按形态附加减速或点燃；残血目标生成爆炸标记。</li>
 * </ul>
 */
public final class AgitoSkillService {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private AgitoSkillService() {}

    private static final String ANIM_JN1 = "agito_jn1";

    // ══════════════════════════════════════════════════════════════════
    // 配置常量
    // ══════════════════════════════════════════════════════════════════

    /** 单次拳刺消耗的充能值（用 AbilityMeterService） */
    private static final double PUNCH_ENERGY = 100.0D;

    /** 冷却时间（20Hz，5秒） */
    private static final int COOLDOWN_TICKS = 100;

    /** 开始命中判定的 tick */
    private static final int HIT_START_TICK = 18;

    /** 动画总长度（tick） */
    private static final int ANIM_TOTAL_TICKS = 26;

    /** 命中判定中心在玩家前方的距离与判定半径 */
    private static final double HIT_FORWARD   = 2.0D;
    /**
     * The hit area is a cube with half-width 1.5 rather than a sphere, so it is 3 blocks on each
     * side around the centre.
     */
    private static final double HIT_RANGE     = 1.5D;

    /** 第 18 tick 开始冲刺，每 tick 水平速度 0.8 */
    private static final int PUNCH_DASH_START_TICK = 18;
    /**
     * The look vector is a unit vector, so horizontal speed is 0.8 times the cosine of pitch.
     * Looking level over the 8 dash ticks that is a nominal 6.4 blocks; looking 60° down it halves
     * to 0.4 per tick.
     */
    private static final double PUNCH_DASH_SPEED   = 0.8D;
    private static final double HIT_KNOCKBACK = 2.0D;
    /**
     * Damage is PUNCH_HIT_MIN + nextInt(PUNCH_HIT_RANGE), which is 15 + 0..5, so from 15 to 20
     * inclusive.
     */
    private static final int PUNCH_HIT_MIN    = 15;
    private static final int PUNCH_HIT_RANGE  = 6;
    /**
     * Default slowdown lasts 60 ticks (3 s); amplifier 1 shows as level II.
     */
    private static final int STUN_TICKS        = 60;
    private static final int STUN_AMPLIFIER     = 1;
    /** Shining 形态命中减速 7 秒 */
    private static final int STUN_TICKS_III   = 140;
    /**
     * Amplifier 2 shows as Slowness III.
     */
    private static final int STUN_AMPLIFIER_III = 2;
    /**
     * Burning-form hits set the target alight for this many seconds.
     */
    private static final int FIRE_SECONDS = 3;

    /** 拳刺过程中手部粒子数量与扩散 */
    private static final int HAND_PARTICLE_COUNT = 8;
    /**
     * Passed as the x/y/z offset spread to sendParticles.
     */
    private static final double HAND_PARTICLE_SPREAD = 0.2D;
    /**
     * White dust particle of scale 0.9, used only for the Shining hand effect.
     */
    private static final DustParticleOptions SHINE_PARTICLE =
            new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 0.9F);

    // ══════════════════════════════════════════════════════════════════
    // 骑士拳状态（每玩家一份）
    // ══════════════════════════════════════════════════════════════════

    private static final Map<UUID, PunchState> ACTIVE_PUNCH = new ConcurrentHashMap<>();

    /**
     * Per-punch progress: a tick counter since the trigger and the set of entities already hit. A
     * new instance per punch means a later punch can hit the same targets again.
     */
    private static final class PunchState {
        /**
         * Counts post ticks since the trigger; it is incremented before any check, so it reads 1
         * on the first tick.
         */
        int tick;
        /**
         * Filled by doPunchDamage; Set.add returning false is what limits each target to one hit
         * per punch.
         */
        final Set<UUID> stuck = ConcurrentHashMap.newKeySet();
        /** 拳刺开始时玩家的坐标（用于计算位移距离调试） */
        double dashStartX, dashStartZ;
    }

    // ══════════════════════════════════════════════════════════════════
    // 触发入口
    // ══════════════════════════════════════════════════════════════════

    /**
     * 服务端触发入口。必须在服务端玩家实体上调用。
     *
     * @return 是否已接管（非 Agito 骑士拳形态时返回 false）
     */
    public static boolean tryPunch(ServerPlayer player) {
        // Returns false only when the player is not in an eligible form; every other outcome
        // returns true, meaning the request was handled even if nothing happened.
        if (!isAgitoPunchForm(player)) return false;
        UUID uuid = player.getUUID();

        // 冷却中：已接管但不触发
        if (KrcCompat.getAbilityCooldown(player) > 0) {
            // An active cooldown swallows the request without a message or any state change.
            return true;
        }

        // 扣除能量（创造模式不消耗）
        if (!player.isCreative()
                && !AbilityMeterService.consume(player, PUNCH_ENERGY, "AgitoSkill", "jn1")) {
            // Shown in the action bar; the cooldown is not started because setAbilityCooldown
            // comes after this return.
            player.displayClientMessage(Component.translatable(
                    "message.generic_henshin.energy_insufficient"), true);
            return true;
        }
        // put below replaces any existing state, resetting its tick to 0 and emptying its hit set.
        KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

        // 触发动画并发送给同维度的所有客户端
        sendPlayerAnimation(player, ANIM_JN1);

        // 记录拳刺状态
        ACTIVE_PUNCH.put(uuid, new PunchState());
        // The guard avoids building the log arguments when debug output is off.
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("AgitoSkill: {} 骑士拳 {} 触发（-{} 能量，冷却 {}t）",
                    player.getName().getString(), ANIM_JN1, PUNCH_ENERGY, COOLDOWN_TICKS);
        }

        return true;
    }

    // ══════════════════════════════════════════════════════════════════
    // 每 tick 推进拳刺
    // ══════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
            // Only server players are advanced; the client-side tick of the same player exits
            // here.
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            UUID uuid = player.getUUID();

            // Most players have no active punch, so this cheap check exits before any form lookup.
            if (!ACTIVE_PUNCH.containsKey(uuid)) return;

            // 解除变身或形态不符时中止拳刺
            if (!KrcCompat.isTransformed(player) || !isAgitoPunchForm(player)) {
                // The state is cleared before the stop packet, so the next tick exits at the
                // containsKey check.
                clear(uuid);
                stopPlayerAnimation(player);
                return;
            }

            // Only reached while the player is still transformed and in an eligible form.
            tickPunch(player, uuid);
    }

    private static void tickPunch(ServerPlayer player, UUID uuid) {
        // Guards against the entry being removed between the containsKey check and this lookup.
        PunchState st = ACTIVE_PUNCH.get(uuid);
        if (st == null) return;

        st.tick++;

        // 冲刺开始时记录起始位置
        if (st.tick == PUNCH_DASH_START_TICK) {
            // The start position feeds only the distance written to the log at the end.
            st.dashStartX = player.getX();
            st.dashStartZ = player.getZ();
        }

        // 冲刺阶段：沿视线的水平方向移动
        if (st.tick >= PUNCH_DASH_START_TICK && st.tick < ANIM_TOTAL_TICKS) {
            // The dash window covers ticks 18 to 25, which is 8 ticks; vertical velocity is forced
            // to 0 throughout.
            Vec3 look = player.getLookAngle();
            double vx = look.x * PUNCH_DASH_SPEED;
            double vz = look.z * PUNCH_DASH_SPEED;

            // 设置玩家移动速度（物理引擎会自动处理碰撞等）
            player.setDeltaMovement(vx, 0.0, vz);
            // Setting hurtMarked makes the server send the new velocity to the client, which
            // otherwise controls its own player's motion.
            player.hurtMarked = true;
        }

        // 冲刺期间生成手部粒子
        if (st.tick >= PUNCH_DASH_START_TICK && st.tick < ANIM_TOTAL_TICKS) {
            // Uses the same 18 to 25 window as the dash.
            spawnHandParticles(player);
        }

        // 拳刺进行中，伺机检测命中（HIT_START_TICK 后）
        if (st.tick >= HIT_START_TICK) {
            // Checks run on ticks 18 through 26 inclusive, so 9 checks including the final tick,
            // which comes before the cleanup below.
            doPunchDamage(player, st);
        }

        // 动画结束：停止水平移动并清理状态
        if (st.tick >= ANIM_TOTAL_TICKS) {
            // 计算实际位移距离（用于调试）
            double actualDx = player.getX() - st.dashStartX;
            double actualDz = player.getZ() - st.dashStartZ;
            // Horizontal distance only, for example dx 3 and dz 4 give 5.00 blocks.
            double actualDistance = Math.sqrt(actualDx * actualDx + actualDz * actualDz);
            // Written at info level once for every punch that completes.
            GenericHenshinMod.LOGGER.info("AgitoSkill: {} 骑士拳冲刺位移={}格（出拳冲刺）",
                    player.getName().getString(), String.format("%.2f", actualDistance));

            // 清除水平速度，结束拳刺
            player.setDeltaMovement(0, player.getDeltaMovement().y, 0);
            // Removal happens after the last damage check of this tick, so tick 26 can still land
            // hits.
            ACTIVE_PUNCH.remove(uuid);
            stopPlayerAnimation(player);
        }
    }

    private static void doPunchDamage(ServerPlayer player, PunchState st) {
        // Entity queries, particles and sounds below need a ServerLevel.
        if (!(player.level() instanceof ServerLevel level)) return;

        // 判定中心：玩家前方 HIT_FORWARD 格
        Vec3 look = player.getLookAngle();
        // Only the horizontal look components are scaled, so pitch shortens the reach; looking
        // straight down puts the centre at the player's feet. The height stays at foot level.
        Vec3 center = player.position().add(look.x * HIT_FORWARD, 0, look.z * HIT_FORWARD);
        // The box spans from foot height minus 1.5 to foot height plus 1.5 vertically.
        AABB box = new AABB(center, center).inflate(HIT_RANGE);

        boolean landed = false;
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box,
                 e -> e != player && e.isAlive())) {
            UUID tu = t.getUUID();
            // Set.add returns false for targets already hit, so they are skipped on later ticks of
            // the same punch.
            if (!st.stuck.add(tu)) continue;   // 每个目标只命中一次

            // 重置无敌帧，保证伤害生效
            t.invulnerableTime = 0;

            // Rolled separately for each target.
            float dmg = PUNCH_HIT_MIN + player.getRandom().nextInt(PUNCH_HIT_RANGE);

            // 沿视线方向击退
            t.push(look.scale(HIT_KNOCKBACK));

            // 检测当前形态并附加对应效果
            String currentForm = currentFormId(player, player.getItemBySlot(EquipmentSlot.FEET));
            // The form is resolved again for each target. Burning is tested first, so a form id
            // containing both strings gets the fire effect.
            boolean isBurning = currentForm != null && currentForm.toLowerCase().contains("agito_burning");
            boolean isShining = currentForm != null && currentForm.toLowerCase().contains("agito_shining");

            // Ground form, and any form matching neither string, falls to the slowdown-II branch.
            if (isBurning) {
                // Burning：点燃 3 秒
                t.igniteForSeconds(FIRE_SECONDS);
            } else if (isShining) {
                // Shining：减速 III，7 秒（140 tick）
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        STUN_TICKS_III, STUN_AMPLIFIER_III, false, true));
            } else {
                // 默认：减速 II，3 秒
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        STUN_TICKS, STUN_AMPLIFIER, false, true));
            }
            // MOVEMENT_SLOWDOWN ≈ 眩晕效果

            player.hurtMarked = true;
            // Knockback and the status effect are applied before this damage call.
            t.hurt(player.damageSources().magic(), dmg);
            // Set once any new target is damaged, so the sound and particle below play once per
            // tick rather than once per target.
            landed = true;

            // 残血（低于最大生命三分之一）生成爆炸标记
            boolean lowHp = t.getHealth() < t.getMaxHealth() / 3.0F;
            // Health is read after the hit. For example, a target with 20 max health has a
            // threshold of 6.67; if it is left at 3, a mark spawns.
            if (lowHp) {
                // Spawns a mark for every low-health target hit, not only the first.
                spawnExplodeMark(player, t);
            }
            GenericHenshinMod.LOGGER.info("AgitoSkill: {} 骑士拳命中 [{}] 伤害={}，残血判定={}",
                    player.getName().getString(),
                    t.getName().getString(),
                    dmg,
                    lowHp);
        }

        // 命中粒子 / 音效
        if (landed) {
            // Played at the hit centre raised by one block, at volume 0.3 and pitch 1.1.
            level.playSound(null, center.x, center.y + 1.0, center.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS,
                    0.3F, 1.1F);
            // A single explosion particle with zero spread and speed.
            level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 1.0, center.z,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * 冲刺期间在玩家前方手部位置生成粒子。
     * 与形态关联：Burning 为火焰，Shining 为白色粒子。
     */
    private static void spawnHandParticles(ServerPlayer player) {
        // sendParticles needs a ServerLevel.
        if (!(player.level() instanceof ServerLevel level)) return;

        // currentFormId may also return an empty string; that passes this check but matches
        // neither branch below.
        String currentForm = currentFormId(player, player.getItemBySlot(EquipmentSlot.FEET));
        if (currentForm == null) return;

        // 玩家前方 0.5 格、离地 1.5 格处
        Vec3 look = player.getLookAngle();
        // The hand point is 0.5 blocks ahead horizontally and 1.5 blocks above the feet.
        double forward = 0.5D;
        double handX = player.getX() + look.x * forward;
        double handY = player.getY() + 1.5D;
        double handZ = player.getZ() + look.z * forward;

        // Ground form produces no hand particles because neither branch matches it.
        if (currentForm.toLowerCase().contains("agito_burning")) {
            // Burning：火焰
            level.sendParticles(ParticleTypes.FLAME, handX, handY, handZ,
                    HAND_PARTICLE_COUNT, HAND_PARTICLE_SPREAD, HAND_PARTICLE_SPREAD,
                    HAND_PARTICLE_SPREAD, 0.0);
        } else if (currentForm.toLowerCase().contains("agito_shining")) {
            // Shining：白色粒子
            level.sendParticles(SHINE_PARTICLE, handX, handY, handZ,
                    HAND_PARTICLE_COUNT, HAND_PARTICLE_SPREAD, HAND_PARTICLE_SPREAD,
                    HAND_PARTICLE_SPREAD, 0.0);
        }
    }

    private static void spawnExplodeMark(ServerPlayer player, LivingEntity t) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // create can return null, in which case nothing is spawned.
        AgitoExplodeMarkEntity mark = GenericHenshinMod.AGITO_EXPLODE_MARK.get().create(level);
        if (mark == null) return;
        // Placed on top of the target's bounding box.
        mark.setPos(t.getX(), t.getY() + t.getBbHeight(), t.getZ());
        mark.setup(t, true, player.getUUID());
        // The mark only exists in the world after this call.
        level.addFreshEntity(mark);
    }

    // ══════════════════════════════════════════════════════════════════
    // 判定
    // ══════════════════════════════════════════════════════════════════

    private static boolean isAgitoPunchForm(ServerPlayer player) {
        // Any Throwable from the compat layer yields false, so the skill is disabled rather than
        // letting the error escape the tick.
        try {
            // ensureInit is checked first so the other KrcCompat calls only run once it succeeds.
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String rider = KrcCompat.getRiderName(belt.getItem());
            if (rider == null) return false;
            String form = currentFormId(player, belt);
            // Both the rider name and the form id must resolve before any matching is done.
            if (form == null) return false;

            // Lowercasing makes every substring test below case-insensitive.
            String r = rider.toLowerCase();
            String f = form.toLowerCase();

            // 骑士名含 agito
            boolean isAgito = r.contains("agito");
            // Decade 腰带上的 Agito 形态
            boolean isDecadeAgito = r.contains("decade") && f.contains("agito");
            // Passes when the rider name contains agito, or when a decade rider is in a form whose
            // id contains agito; the return then narrows this to the ground, burning and shining
            // ids.
            if (!isAgito && !isDecadeAgito) return false;

            // 仅 ground / burning / shining 三形态可触发
            return f.contains("agito_ground")
                    || f.contains("agito_burning")
                        || f.contains("agito_shining");
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("AgitoSkill: form check failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Scans form slots 0 to 5 and returns the first non-empty id that is not exactly equal to a
     * base id. An exception in one slot skips only that slot. Failing that, it falls back to the
     * last form saved for this player and belt serial, then to the first base id, and finally to
     * an empty string.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        List<String> basePrefixes = KrcCompat.getBeltBaseFormIds(belt.getItem());
        for (int i = 0; i < 6; i++) {
            try {
                String fid = KrcCompat.getFormItemId(belt, i);
                if (fid == null || fid.isEmpty()) continue;
                boolean isBase = false;
                for (String bid : basePrefixes) {
                    if (fid.equals(bid)) { isBase = true; break; }
                }
                if (!isBase) return fid;
            } catch (Throwable ignored) {}
        }
        String serial = KrcCompat.ensureBeltSerial(belt);
        String saved = serial == null ? null
                : HenshinConfig.lastForm(player.getUUID(), serial);
        if (saved != null && !saved.isEmpty()) return saved;
        // Empty string, not null, when the belt has no base ids.
        return basePrefixes.isEmpty() ? "" : basePrefixes.get(0);
    }

    // ══════════════════════════════════════════════════════════════════
    // 清理 / 事件
    // ══════════════════════════════════════════════════════════════════

    public static void clear(UUID uuid) {
        // Removes state only; no stop-animation packet is sent from here.
        ACTIVE_PUNCH.remove(uuid);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // A dying player's punch stops advancing.
        if (event.getEntity() instanceof ServerPlayer p) clear(p.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Prevents a logged-out player's entry from staying in the map.
        if (event.getEntity() instanceof ServerPlayer p) clear(p.getUUID());
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Entity e = event.getEntity();
        // Fires on any removal from a level, including a dimension change, so a punch never
        // carries across levels.
        if (e instanceof ServerPlayer p) clear(p.getUUID());
    }

    // ══════════════════════════════════════════════════════════════════
    // 动画下发
    // ══════════════════════════════════════════════════════════════════

    private static void sendPlayerAnimation(ServerPlayer player, String animationName) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Goes to every player in the caster's dimension, the caster included.
        PacketDistributor.sendToPlayersInDimension(level,
                new PlayerAnimationPacket(player.getId(), animationName));
    }

    private static void stopPlayerAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Sent to the same audience as the start packet.
        PacketDistributor.sendToPlayersInDimension(level,
                new StopPlayerAnimationPacket(player.getId()));
    }
}
