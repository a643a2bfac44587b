/*
 * Runs a server-side rider-kick sequence, driven by ticks, for a transformed player wearing a
 * Kuuga belt or a form whose id contains "kuuga". startKickFromKrc clears KRC ability state, sets
 * the cooldown, broadcasts the animation and sound, and stores a KickState in ACTIVE. onPlayerTick
 * then advances that state each tick through the walk, jump, dash, hit checks and landing. ACTIVE
 * and ISOLATED are concurrent maps keyed by player UUID, and clear removes both entries. The
 * energy refund goes through refundOnce, so it happens at most once per kick: on landing,
 * animation end, timeout or death.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.KuugaKickLockPayload;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 空我骑士（Kuuga）骑士踢击的服务端控制器。
 * <p>
 * 流程：
 *  1. KRC 扣费后调用 {@link #startKickFromKrc(ServerPlayer)}，取消 KRC 自身能力并播放单段踢击动画。
 *  2. 第 {@link #MOVE_START} ~ {@link #MOVE_END} tick 缓步前移，第 {@link #JUMP_TICK} tick 起跳，
 *     第 {@link #DASH_TICK} tick 高速前冲，未落地期间持续命中判定。
 *  3. 命中残血目标时生成 {@link KuugaExplodeMarkEntity}（半径 = 来源形态 risingOrLater ? 6 : 3）。
 *  4. 落地或动画结束时返还 {@link #REFUND_ENERGY} 能量。
 * <p>
 * 终止条件：解除变身 / 不再是空我、死亡、离开世界、下线、超时。
 */
public final class KuugaKickController {

    private KuugaKickController() {}

    private static final String ANIM_KICK        = "kuuga_rider_kick";
    private static final String ANIM_KICK_LAND   = "kuuga_rider_kick_land";
    /**
     * Charged only in tryKickInternal; refundEnergy logs the net cost as this minus REFUND_ENERGY,
     * so 150 − 100 = 50.
     */
    private static final double KICK_ENERGY    = 150.0;
    private static final double REFUND_ENERGY  = 100.0;
    /**
     * Written into KRC's ability cooldown when a kick starts; tryKickInternal refuses to start
     * while that cooldown is above zero.
     */
    private static final int    COOLDOWN_TICKS    = 100;

    /** 踢击伤害范围：30 ~ 45 */
    private static final float  KICK_HIT_MIN      = 30.0f;
    private static final float  KICK_HIT_MAX      = 45.0f;

    // 腰带金色电火花的 tick 区间
    private static final int    BELT_SPARK_START  = 12,   BELT_SPARK_END = 20;

    /** 脚部粒子（金色电火花 + 火焰）起始 tick */
    private static final int    FOOT_SPARK_START  = 20;

    /**
     * The walk phase covers ticks 20 to 35 inclusive, which is 16 ticks of forced horizontal
     * movement.
     */
    private static final int    MOVE_START        = 20;
    private static final int    MOVE_END          = 35;
    private static final int    JUMP_TICK         = 36;
    /**
     * Vertical velocity in blocks per tick, set at the jump tick with zero horizontal speed.
     */
    private static final double JUMP_VELOCITY     = 1.261;
    /**
     * The pose lock is sent only if the player has not landed by this tick.
     */
    private static final int    LOCK_TICK         = 83;
    private static final int    DASH_TICK         = 51;
    /**
     * Multiplies the look vector's x and z. Looking level along +X gives 2.5 blocks per tick at
     * the dash tick.
     */
    private static final double DASH_SPEED        = 2.5;
    private static final int    LAND_CHECK_TICK   = 83;
    /**
     * Equal to DASH_TICK, so landing checks and hit checks begin on the same tick as the dash.
     */
    private static final int    HIT_START_TICK    = 51;
    private static final int    ANIM_END_TICK     = 100;
    private static final int    KICK_TIMEOUT      = 120;
    /**
     * Hit box geometry: the centre is shifted 0.8 forward along the look direction, then spans
     * ±1.75 horizontally, 1.75 up and 3.0 down. With feet at y=70, the box covers y 67 to 71.75
     * and is 3.5 blocks wide.
     */
    private static final double HIT_FORWARD       = 0.8;
    private static final double HIT_RANGE         = 1.75;
    private static final double KICK_DOWN_REACH   = 3.0;
    private static final double WALK_SPEED        = 0.216;
    private static final int    BELT_SPARK_PER_TICK = 10;
    private static final int    FOOT_SPARK_PER_TICK = 5;
    private static final int FOOT_FLAME_PER_TICK = 3;

    /**
     * Compared against the string form of the item's registry key.
     */
    private static final Set<String> KUUGA_BELT_IDS = Set.of(
            "kamenridercraft:arcle","kamenridercraft:manga_arcle"
    );

    /** 踢击音效 */
    private static final String KICK_SOUND_ID = "kuuga_kick";
    private static final float  KICK_SOUND_VOLUME = 1.2f;
    private static final float  KICK_SOUND_PITCH  = 1.0f;

    private static final Random RANDOM = new Random();
    /**
     * One entry per player with a running kick. Its presence is what makes onPlayerTick run
     * tickKick, and it also stops startKickFromKrc from starting a second kick.
     */
    private static final Map<UUID, KickState> ACTIVE = new ConcurrentHashMap<>();

    // 隔离期：若干 tick 内每 tick 强制清除 KRC 的 ability 状态，避免其干扰踢击动画。
    private static final Map<UUID, Integer> ISOLATED = new ConcurrentHashMap<>();
    /** 隔离时长（tick） */
    private static final int ISOLATION_TICKS = 40;

    /**
     * Per-kick progress. tick counts the ticks handled so far, landed and refunded are one-way
     * flags, and struck holds the UUIDs already damaged during this kick.
     */
    private static final class KickState {
        int tick;
        boolean landed;
        boolean refunded;
        final Set<UUID> struck = ConcurrentHashMap.newKeySet();
        final String sourceFormId;

        KickState(String formId) {
            // A null form id becomes "", so isRisingOrLater treats it as a base form.
            this.sourceFormId = formId == null ? "" : formId;
        }
    }

    public static boolean tryKick(ServerPlayer player) {
        // 此入口已停用，恒返回 false；踢击由 #startKickFromKrc 启动。
        return false;
    }

    /**
     * Returns false without using its arguments, like the one-argument overload.
     */
    public static boolean tryKick(ServerPlayer player, String formId) {
        return false;
    }

    /** 由 KRC 扣费后调用：跳过扣费，只接管能力状态并播放单段动画。 */
    public static void startKickFromKrc(ServerPlayer player) {
        // Each guard returns silently, leaving no state behind. Any throwable is caught and logged
        // as a warning.
        try {
            if (!KrcCompat.ensureInit()) return;
            if (!KrcCompat.isTransformed(player)) return;
            UUID uuid = player.getUUID();
            // An already running kick is not restarted or reset.
            if (ACTIVE.containsKey(uuid)) return;
            if (player.isInWater()) return;

            // 读取来源形态 id
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            // Read before the KRC state is cleared; it later decides the mark's radius and
            // variant.
            String formId = readFormId(player, feet);

            // 取消 KRC 当前能力并清空其状态
            cancelKrcAbility(player);
            // Empties KRC's active ability name and tick so the KRC ability does not run alongside
            // this animation.
            KrcCompat.setUsedAbility(player, "");
            KrcCompat.setAbilityTick(player, 0);
            // 冷却 100 tick
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

            // 播放整段单动画
            sendPlayerAnimation(player, ANIM_KICK);
            playKickSound(player);

            // Added last, so the tick handler only ever sees a kick that has fully started.
            ACTIVE.put(uuid, new KickState(formId));

            GenericHenshinMod.LOGGER.info(
                "KuugaKick: {} 空我骑士踢触发（KRC 扣费后启动，冷却 {}t，formId={}）",
                player.getName().getString(), COOLDOWN_TICKS, formId);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KuugaKick.startKickFromKrc failed: {}", t.toString());
        }
    }

    /**
     * A return of true means the request was handled: a kick was already running, a new one
     * started, or energy was short and a message was shown. Creative players skip the energy
     * charge.
     */
    private static boolean tryKickInternal(ServerPlayer player, String formId) {
        try {
            if (!KrcCompat.ensureInit()) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            if (KrcCompat.getAbilityCooldown(player) > 0) return false;
            UUID uuid = player.getUUID();
            if (ACTIVE.containsKey(uuid)) return true;

            if (player.isInWater()) return false; // 水中禁止触发

            cancelKrcAbility(player);
            // Isolation starts before the energy check, so a failed charge still gets 40 ticks of
            // KRC clearing.
            ISOLATED.put(uuid, ISOLATION_TICKS);

            if (!player.isCreative() && !AbilityMeterService.consume(player, KICK_ENERGY, "KuugaKick", "rider_kick")) {
                player.displayClientMessage(
                        Component.translatable("message.generic_henshin.energy_insufficient"), true);
                return true;
            }

            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
            sendPlayerAnimation(player, ANIM_KICK);
            playKickSound(player);
            ACTIVE.put(uuid, new KickState(formId));
            GenericHenshinMod.LOGGER.info(
                    "KuugaKick: {} 空我骑士踢触发（完整动画 5.5s 单段，-{} 能量，冷却 {}t，formId={}）",
                    player.getName().getString(), KICK_ENERGY, COOLDOWN_TICKS, formId);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KuugaKick.tryKick failed: {}", t.toString());
            return false;
        }
    }

    private static void playKickSound(ServerPlayer player) {
        try {
            // Builds a variable-range event for generic_henshin:kuuga_kick on each call. A null
            // player in playSound excludes no one from hearing it.
            var sound = SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("generic_henshin", KICK_SOUND_ID));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    sound, SoundSource.PLAYERS, KICK_SOUND_VOLUME, KICK_SOUND_PITCH);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("KuugaKick playKickSound failed: {}", t.toString());
        }
    }
    private static void cancelKrcAbility(ServerPlayer player) {
        try {
            // Looks up AbilityUtil.cancelAbility(LivingEntity, String, int) by reflection and
            // calls it statically with "" and 0. Failures are only logged at debug level, so
            // callers carry on.
            Class<?> u = Class.forName(
                    "com.kelco.kamenridercraft.abilities.AbilityUtil");
            java.lang.reflect.Method m = u.getMethod("cancelAbility",
                    net.minecraft.world.entity.LivingEntity.class, String.class, int.class);
            m.invoke(null, player, "", 0);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("KuugaKick cancelAbility failed: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Isolation is handled before the ACTIVE check, so it keeps clearing KRC state even when
        // no kick is running.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();

        // 步骤 1：隔离清理（在任何 return 之前执行）
        // 隔离期间每 tick 都清除 KRC 的能力状态
        Integer isolationLeft = ISOLATED.get(uuid);
        if (isolationLeft != null) {
            cancelKrcAbility(player);
            KrcCompat.setUsedAbility(player, "");
            KrcCompat.setAbilityTick(player, 0);
            // A count of 40 results in 40 ticks of clearing: the value drops by one each tick and
            // is removed when a tick sees 1.
            if (isolationLeft <= 1) {
                ISOLATED.remove(uuid);
            } else {
                ISOLATED.put(uuid, isolationLeft - 1);
            }
        }

        // 步骤 2：踢击状态机，未 active → 静默
        if (!ACTIVE.containsKey(uuid)) return;

        // 已解除变身或不再是空我时终止
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // An empty feet slot is passed as null to isKuugaBelt; the form-id check can still match.
        boolean kuugaEquipped = isKuugaBelt(feet.isEmpty() ? null : feet.getItem())
                || isDecadeKuugaForm(player);
        // Aborting this way unlocks the pose and stops the animation but gives no refund.
        if (!KrcCompat.isTransformed(player) || !kuugaEquipped) {
            clear(uuid);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }

        tickKick(player, uuid);
    }

    private static void tickKick(ServerPlayer player, UUID uuid) {
        KickState st = ACTIVE.get(uuid);
        if (st == null) return;

        // The counter is incremented first, so the first tick handled after the start is tick 1
        // and every threshold compares against the tick just reached.
        st.tick++;

        // Cleared every tick for the whole kick, as well as during any isolation period.
        KrcCompat.setUsedAbility(player, "");
        KrcCompat.setAbilityTick(player, 0);

        // 超时强制收尾
        if (st.tick >= KICK_TIMEOUT) {
            refundOnce(player, st);
            clear(uuid);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }

        // 前冲开始后接近地面即判定落地：解除姿态锁、返还能量、播放落地动画
        if (st.tick >= HIT_START_TICK && !st.landed && isNearGround(player)) {
            st.landed = true;
            // Shrinks the accumulated fall distance by 10% on landing.
            player.fallDistance *= 0.9f;
            sendKickLock(player, false);
            refundOnce(player, st);
            // The landing animation replaces the kick animation, while the state stays in ACTIVE
            // until the end tick.
            sendPlayerAnimation(player, ANIM_KICK_LAND);
        }

        // 动画结束，恢复正常状态
        if (st.tick >= ANIM_END_TICK) {
            refundOnce(player, st);
            clear(uuid);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }

        // 腰带金色电火花
        if (st.tick >= BELT_SPARK_START && st.tick <= BELT_SPARK_END && player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(KuugaParticles.GOLD_ELECTRIC_SPARK.get(),
                    player.getX(), player.getY() + 0.6, player.getZ(),
                    BELT_SPARK_PER_TICK, 0.15, 0.20, 0.15, 0.02);
        }
        // 脚部金色电火花 + 火焰
        if (st.tick >= FOOT_SPARK_START && player.level() instanceof ServerLevel serverLevel) {
            Vec3 look = player.getLookAngle();
            double footX = player.getX() + look.x * 0.35;
            double footY = player.getY() + 0.35;
            double footZ = player.getZ() + look.z * 0.35;
            serverLevel.sendParticles(KuugaParticles.GOLD_ELECTRIC_SPARK.get(),
                    footX, footY, footZ,
                    FOOT_SPARK_PER_TICK, 0.12, 0.08, 0.12, 0.02);
            serverLevel.sendParticles(ParticleTypes.FLAME,
                    footX, footY, footZ,
                    FOOT_FLAME_PER_TICK, 0.1, 0.05, 0.1, 0.01);
        }

        // 缓步前移：Y 保留原速度
        if (st.tick >= MOVE_START && st.tick <= MOVE_END) {
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(new Vec3(
                    look.x * WALK_SPEED,
                    player.getDeltaMovement().y,
                    look.z * WALK_SPEED
            ));
            // Flags the player so the server pushes the new velocity to the client.
            player.hurtMarked = true;
        }
        // 起跳
        if (st.tick == JUMP_TICK) {
            // Clears horizontal speed so the jump goes straight up.
            player.setDeltaMovement(new Vec3(0.0, JUMP_VELOCITY, 0.0));
            player.hurtMarked = true;
        }
        // 未落地时开启踢击姿态锁
        if (st.tick == LOCK_TICK && !st.landed) {
            sendKickLock(player, true);
        }
        // 前冲加速：X/Z 覆盖水平速度, Y 保留原速度
        if (st.tick == DASH_TICK) {
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(new Vec3(
                    look.x * DASH_SPEED,
                    player.getDeltaMovement().y,
                    look.z * DASH_SPEED
            ));
            player.hurtMarked = true;
        }
        // 未落地期间持续命中判定
        if (st.tick >= HIT_START_TICK && !st.landed) {
            doKickDamage(player, st);
        }
    }

    private static void doKickDamage(ServerPlayer player, KickState st) {
        // Damage is only applied in a server level; otherwise the call does nothing.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        Vec3 look = player.getLookAngle();
        Vec3 start = player.position().add(look.x * HIT_FORWARD, 0.0, look.z * HIT_FORWARD);
        AABB aabb = new AABB(
                start.x - HIT_RANGE, start.y - KICK_DOWN_REACH, start.z - HIT_RANGE,
                start.x + HIT_RANGE, start.y + HIT_RANGE, start.z + HIT_RANGE);

        boolean anyHit = false;
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, aabb, e -> e != player && e.isAlive())) {
            // The set rejects a UUID it already holds, so each entity is damaged at most once per
            // kick, even though this runs every airborne tick.
            if (!st.struck.add(target.getUUID())) continue; // 同一 entity 只触发一次

            // 沿视线方向击退目标
            target.push(player.getLookAngle().scale(1.5));
            player.hurtMarked = true;

            // Uniform roll in [30, 45). For example, nextFloat 0.5 gives 30 + 0.5 × 15 = 37.5.
            float damage = KICK_HIT_MIN + RANDOM.nextFloat() * (KICK_HIT_MAX - KICK_HIT_MIN);
            boolean hurtRet = target.hurt(player.damageSources().magic(), damage);
            GenericHenshinMod.LOGGER.info(
                "KuugaKick: {} 魔法命中 {} gen={} hurtRet={} hp={}/{} effects={}",
                player.getName().getString(), target.getName().getString(), damage, hurtRet,
                target.getHealth(), target.getMaxHealth(), target.getActiveEffectsMap().keySet());
            // 残血（< 1/3）：移除 KRC 爆炸效果，改为生成延迟爆炸标记
            if (target.getHealth() < target.getMaxHealth() / 3.0f) {
                target.removeEffect(EffectCore.EXPLODE);
                // Rising, amazing or ultimate forms get radius 6 and variant 1; every other form
                // gets radius 3 and variant 0.
                float radius = isRisingOrLater(st.sourceFormId) ? 6.0f : 3.0f;
                KuugaExplodeMarkEntity mark = new KuugaExplodeMarkEntity(
                        GenericHenshinMod.KUUGA_EXPLODE_MARK.get(), serverLevel);
                int variant = isRisingOrLater(st.sourceFormId) ? 1 : 0;
                // The mark takes the target, the radius, the variant and the kicker's UUID.
                mark.setup(target, radius, variant, player.getUUID());
                serverLevel.addFreshEntity(mark);
                GenericHenshinMod.LOGGER.info(
                        "KuugaKick: {} 残血命中 {} → 胸口贴图 40t 延迟爆炸 r={} variant={}",
                    player.getName().getString(), target.getName().getString(), radius, variant);
            }

            // Sends one explosion particle at the player for each target struck on this tick.
            serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                    player.getX(), player.getY() + 0.5, player.getZ(), 1, 0, 0, 0, 0);
            anyHit = true;
        }
        // At most one explosion sound per tick, placed 1 block above the hit box centre.
        if (anyHit) {
            serverLevel.playSound(null, start.x, start.y + 1.0, start.z,
                    SoundEvents.GENERIC_EXPLODE,
                    SoundSource.PLAYERS, 0.3f, 1.1f);
        }
    }

    /* ----------------------- helpers ----------------------- */

    private static boolean isKuugaBelt(Item item) {
        // A null item, or one with no registry key, is never treated as a belt.
        if (item == null) return false;
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item);
        if (rl == null) return false;
        return KUUGA_BELT_IDS.contains(rl.toString());
    }

    /** 判断腿部腰带当前的形态 id 是否包含 "kuuga"。 */
    private static boolean isDecadeKuugaForm(ServerPlayer player) {
        // Matches "kuuga" case-insensitively anywhere in the form id; any exception counts as no
        // match.
        try {
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            if (feet.isEmpty()) return false;
            String formId = readFormId(player, feet);
            return formId != null && formId.toLowerCase().contains("kuuga");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Scans form slots 0 to 5 and returns the first non-empty id that is not one of the belt's
     * base forms. If slot 0 holds a base id and slot 1 a non-base id, slot 1 wins. When no such id
     * exists, it falls back to the first base id, and returns "" if there is none or on any
     * exception.
     */
    private static String readFormId(ServerPlayer player, ItemStack belt) {
        try {
            List<?> bases = KrcCompat.getBeltBaseFormIds(belt.getItem());
            for (int i = 0; i < 6; i++) {
                String id = KrcCompat.getFormItemId(belt, i);
                if (id == null || id.isEmpty()) continue;
                if (bases != null && bases.contains(id)) continue;
                return id;
            }
            if (bases != null && !bases.isEmpty()) return (String) bases.get(0);
        } catch (Throwable ignored) {}
        return "";
    }

    private static boolean isRisingOrLater(String formId) {
        // Plain substring tests on the lowercased id, so any id containing one of the three words
        // qualifies.
        String f = formId == null ? "" : formId.toLowerCase();
        return f.contains("rising") || f.contains("amazing") || f.contains("ultimate");
    }

    private static void sendPlayerAnimation(ServerPlayer player, String animName) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Sent to every player in the dimension, keyed by entity id, so other clients see the
        // animation as well.
        PacketDistributor.sendToPlayersInDimension(level, new PlayerAnimationPacket(player.getId(), animName));
    }

    private static void stopPlayerAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level, new StopPlayerAnimationPacket(player.getId()));
    }

    /**
     * Broadcasts the locked or unlocked kick pose for this player to all players in the dimension.
     */
    private static void sendKickLock(ServerPlayer player, boolean locked) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level,
                new KuugaKickLockPayload(player.getId(), locked));
    }

    private static boolean isNearGround(ServerPlayer player) {
        // Also counts as near the ground when the block at the feet or the one below is not air.
        // This means the player can land roughly a block above solid ground, or inside any non-air
        // block.
        if (player.onGround()) return true;
        BlockPos pos = player.blockPosition();
        return !player.level().getBlockState(pos).isAir()
            || !player.level().getBlockState(pos.below()).isAir();
    }

    private static void refundOnce(ServerPlayer player, KickState st) {
        // The flag is set after refundEnergy even when that call fails internally, since it
        // swallows its own exceptions.
        if (st.refunded) return;
        refundEnergy(player);
        st.refunded = true;
    }

    /** 返还 {@link #REFUND_ENERGY} 能量（净耗 = 扣费 - 返还）。
     *  直接在 KRC 的能量属性上加回。 */
    private static void refundEnergy(ServerPlayer player) {
        try {
            AttributeInstance attr =
                    player.getAttribute(KrcCompat.getAbilityMeterAttribute());
            if (attr == null) return;
            // The new base value is built from the current value, which includes modifiers. For
            // example, a meter reading 20 gives a base of 120.
            attr.setBaseValue(attr.getValue() + REFUND_ENERGY);
            GenericHenshinMod.LOGGER.debug(
                    "KuugaKick: {} 能量返还 +{}（净耗 {}，meter={}）",
                    player.getName().getString(), REFUND_ENERGY, KICK_ENERGY - REFUND_ENERGY, attr.getValue());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("KuugaKick refundEnergy failed: {}", t.toString());
        }
    }

    /**
     * Drops both maps' entries without a refund or any client packets; callers send unlock and
     * stop packets themselves where needed.
     */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
        ISOLATED.remove(uuid);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        // The refund runs before clear, because clear removes the state that refundOnce needs.
        if (ACTIVE.containsKey(player.getUUID())) {
            KickState st = ACTIVE.get(player.getUUID());
            if (st != null) refundOnce(player, st);
        }
        clear(player.getUUID());
        // Unlock and stop packets go out even when no kick was running.
        sendKickLock(player, false);
        stopPlayerAnimation(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the state without a refund or any packets.
        if (e.getEntity() instanceof ServerPlayer sp) clear(sp.getUUID());
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent e) {
        // Like logout, this removes the state without a refund or any packets.
        if (e.getEntity() instanceof ServerPlayer sp) clear(sp.getUUID());
    }
}
