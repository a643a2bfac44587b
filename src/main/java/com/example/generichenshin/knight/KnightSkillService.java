/*
 * Runs two timed knight-form skills on the server, keyed by player UUID. tryAdvent and
 * tryFinalVent check the form, spend energy and set a cooldown, then record a target or start tick
 * in the concurrent maps. onPlayerTick, called after every player tick, turns those ticks into
 * phases: a delayed Darkwing spawn for advent, and jump, dash, landing blast and end for final
 * vent. It also counts down the follow-up magic hits queued by the blast. State ends at the end of
 * the animation, at a safety limit, or on death or logout through clear.
 */
package com.example.generichenshin.knight;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.ryuki.ContractMonsterEntity;
import com.example.generichenshin.service.AbilityMeterService;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 骑士形态的两个专属技能（仅当玩家是骑士形态时生效）：
 *
 *   1. **advent**：契约降临
 *      - 播放音效与动画，延迟后召唤 {@link DarkwingEntity}
 *
 *   2. **finalvent**：终极降临
 *      - 召唤 Darkwing 并垂直跳起，随后骑士踢冲刺，落地时范围爆炸伤害
 *      - 命中的目标稍后再补一段魔法伤害
 *
 * 服务端状态表：
 *   - {@link #PENDING_ADVENT}：UUID -> Darkwing 召唤 tick
 *   - {@link #FINAL_ACTIVE}：UUID -> 终极降临开始 tick
 */
public final class KnightSkillService {

    /**
     * Sound ids are turned into events only when played, by playSound through
     * createVariableRangeEvent, so no registered SoundEvent object is looked up here.
     */
    private static final ResourceLocation FINAL_VENT_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_vent");
    private static final ResourceLocation ADVENT_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");

    /** advent / finalvent 消耗的能量 */
    private static final double ADVENT_ENERGY_COST      = 100;
    /**
     * Passed to consumeEnergy, which skips the charge and the cooldown entirely for creative
     * players.
     */
    private static final double FINAL_VENT_ENERGY_COST  = 150;

    /** advent 冷却 —— 200t */
    private static final int ADVENT_COOLDOWN_TICKS = 200;
    /** finalvent 冷却 190t */
    private static final int FINAL_VENT_COOLDOWN_TICKS = 190;
    /** 音效播放后再生成 Darkwing 的延迟（tick） */
    private static final int ADVENT_SPAWN_DELAY = 20;
    /** 跳跃前摇（到 20t 才真正起跳) */
    private static final int FINAL_JUMP_TICK = 20;
    /** 骑士踢冲刺开始 tick */
    private static final int FINAL_DASH_TICK = 38;

    /** 跳跃向上速度 */
    private static final double FINAL_JUMP_VELOCITY_Y = 1.75D;
    /** 骑士踢冲刺向前速度 */
    private static final double FINAL_DASH_SPEED = 2.0D;
    /** 骑士踢下落速度 */
    private static final double FINAL_DASH_DOWN = -1.0D;
    /** 落地爆炸基础伤害（会叠加坠落 + 力量 + 缩放） */
    private static final float FINAL_VENT_DAMAGE = 5.0F;
    /** 契约降临伤害 */
    private static final float ADVENT_DAMAGE = 6.0F;
    /** 命中范围（格） */
    private static final double HIT_RANGE = 2.5D;
    /** 落地爆炸 AOE 范围（格） */
    private static final double LAND_HIT_RANGE = 7.5D;
    /** knight_final_vent 动画时长：60 tick，到时结束技能 */
    private static final int FINAL_ANIM_TICKS = 60;
    /** 终极形态安全上限：200 tick = 10s（防异常清理，正常应 3s 内结束） */
    private static final int FINAL_SAFE_LIMIT = 200;

    /** UUID -> 召唤 tick（advent 播放音效后执行） */
    private static final Map<UUID, Integer> PENDING_ADVENT = new ConcurrentHashMap<>();
    /** UUID -> 开始 tick（finalvent 开始） */
    private static final Map<UUID, Integer> FINAL_ACTIVE = new ConcurrentHashMap<>();
    /** UUID -> 本次 final_vent 是否已经执行第一次跳跃 */
    private static final Set<UUID> FINAL_JUMPED = ConcurrentHashMap.newKeySet();
    /** UUID -> 本次 final_vent 是否已经开始骑士踢冲刺 */
    private static final Set<UUID> FINAL_DASHED = ConcurrentHashMap.newKeySet();
    /** UUID -> 本次 final_vent 是否已经完成落地爆炸 */
    private static final Set<UUID> FINAL_EXPLODED = ConcurrentHashMap.newKeySet();
    /** UUID -> (实体 UUID -> 剩余 tick) —— 落地爆炸命中后补一段魔法伤害（5 点魔法） */
    private static final Map<UUID, Map<UUID, Integer>> PENDING_KRC_HITS = new ConcurrentHashMap<>();
    /**
     * The countdown drops by one on each owner tick before it is checked. A value of 11 stored on
     * the landing tick, after that tick's countdown has run, fires 11 ticks later.
     */
    private static final int KRC_HIT_DELAY = 11;

    /**
     * Only static members; never instantiated.
     */
    private KnightSkillService() {}

    /** 契约降临 —— 仅骑士形态生效 */
    public static boolean tryAdvent(ServerPlayer player) {
        // false means the skill does not apply to this player. Every return after this point is
        // true, including when energy or cooldown refuses the cast.
        if (!isKnightForm(player)) return false;
        UUID uuid = player.getUUID();
        if (!consumeEnergy(player, ADVENT_ENERGY_COST, ADVENT_COOLDOWN_TICKS, "advent")) return true;

        // Removes this player's live advent Darkwings within 64 blocks before a new one is queued,
        // so a fresh cast does not stack with a nearby earlier one.
        clearAdventDarkwings(player);
        playSound(player, ADVENT_SOUND);
        sendPlayerAnimation(player, "knight_vent");
        // 施放期间基本定身 50 tick
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 245, false, false));
        // Overwrites any spawn already pending for this player. For example, with tickCount 1000
        // the Darkwing spawns on the first later tick where tickCount is at least 1020.
        PENDING_ADVENT.put(uuid, player.tickCount + ADVENT_SPAWN_DELAY);

        GenericHenshinMod.LOGGER.info("KnightSkill: {} 契约降临触发（-{} 能量，冷却 {}t），{}t 后翼冲撞面朝目标",
                player.getName().getString(), (int) ADVENT_ENERGY_COST, ADVENT_COOLDOWN_TICKS, ADVENT_SPAWN_DELAY);
        return true;
    }

    /** 终极降临 —— 仅骑士形态生效 */
    public static boolean tryFinalVent(ServerPlayer player) {
        if (!isKnightForm(player)) return false;
        UUID uuid = player.getUUID();
        // Unlike advent, a running final vent blocks a recast. This check comes before
        // consumeEnergy, so nothing is charged.
        if (FINAL_ACTIVE.containsKey(uuid)) return false;  // 已在进行中
        if (!consumeEnergy(player, FINAL_VENT_ENERGY_COST, FINAL_VENT_COOLDOWN_TICKS, "finalvent")) return true;

        // 音效 + 短暂防火
        playSound(player, FINAL_VENT_SOUND);
        // Amplifier 245 on these effects is far above normal levels; the slowness below is what
        // pins the player for the wind-up.
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20, 245, false, false));
        // 施放期间定身 40 tick
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 245, false, false));

        sendPlayerAnimation(player, "knight_final_vent");

        // age in onPlayerTick is measured from this tickCount. All phase thresholds are offsets
        // from it.
        FINAL_ACTIVE.put(uuid, player.tickCount);
        GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临触发（-{} 能量，冷却 {}t），{}t 跳起，{}t 骑士踢冲刺",
                player.getName().getString(), (int) FINAL_VENT_ENERGY_COST, FINAL_VENT_COOLDOWN_TICKS,
                FINAL_JUMP_TICK, FINAL_DASH_TICK);
        return true;
    }

    /**
     * Full reset used for death, logout and the safety limit. Unlike endFinalVent, it also
     * discards follow-up hits that have not landed yet.
     */
    public static void clear(UUID uuid) {
        endFinalVent(uuid);
        PENDING_KRC_HITS.remove(uuid);
    }

    /** Drops the skill's state but the queued magic hits, which still land after it ends. */
    private static void endFinalVent(UUID uuid) {
        // Because this also drops PENDING_ADVENT, ending a final vent cancels an advent spawn that
        // is still waiting.
        PENDING_ADVENT.remove(uuid);
        FINAL_ACTIVE.remove(uuid);
        FINAL_JUMPED.remove(uuid);
        FINAL_DASHED.remove(uuid);
        FINAL_EXPLODED.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        if (!(player.level() instanceof ServerLevel level)) return;

        // 1) advent：延迟到期（player.tickCount >= summonTick）生成 Darkwing
        Integer summonTick = PENDING_ADVENT.get(uuid);
        // Uses >= rather than == so the spawn still happens if the exact tick is passed.
        if (summonTick != null && player.tickCount >= summonTick) {
            PENDING_ADVENT.remove(uuid);
            spawnDarkwing(level, player, ContractMonsterEntity.MODE_ADVENT);

            level.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0D, player.getZ(),
                    30, 0.5D, 0.6D, 0.5D, 0.05D);
            GenericHenshinMod.LOGGER.info(
                    "KnightSkill: {} 契约降临 Darkwing 已召唤（冲向面朝方向敌人，20t 期满消失）",
                    player.getName().getString());
        }
        // Runs before the finalvent early return, so queued hits count down on every tick, also
        // after the skill has ended. clear() at death, logout or the safe limit discards them.
        processPendingKrcHits(player);

        // 2) finalvent：跳起 → 骑士踢冲刺 → 落地爆炸
        Integer finalStart = FINAL_ACTIVE.get(uuid);
        if (finalStart == null) return;
        // For example, a start at tickCount 500 and a current tickCount of 538 give age 38, the
        // dash tick.
        int age = player.tickCount - finalStart;

        // The normal end comes at age 60 below; this is a backstop that also wipes queued hits,
        // unlike the normal end.
        if (age >= FINAL_SAFE_LIMIT) {
            clear(uuid);
            return;
        }

        // 20t：召唤 Darkwing 并垂直跳起
        if (age >= FINAL_JUMP_TICK && !FINAL_JUMPED.contains(uuid)) {
            // Each phase flag is set before its work, so the phase runs once per activation,
            // however many later ticks still satisfy the age test.
            FINAL_JUMPED.add(uuid);

            spawnDarkwing(level, player, ContractMonsterEntity.MODE_FINAL_VENT);
            player.setDeltaMovement(0.0D, FINAL_JUMP_VELOCITY_Y, 0.0D);
            // Marks the player so the server pushes the new velocity to the client, which owns
            // player movement.
            player.hurtMarked = true;

            GenericHenshinMod.LOGGER.info(
                    "KnightSkill: {} 终极降临跳起（垂直 {}，参考龙骑）+ 翼召唤（knight_final_vent 3s 完整播完，原版）",
                    player.getName().getString(), FINAL_JUMP_VELOCITY_Y);
        }

        // 38t：骑士踢冲刺开始
        if (age >= FINAL_DASH_TICK && !FINAL_DASHED.contains(uuid)) {
            FINAL_DASHED.add(uuid);

            // 冲刺开始的爆炸演出
            level.sendParticles(ParticleTypes.FLAME,
                    player.getX(), player.getY(), player.getZ(), 5, 0.1D, 0.1D, 0.1D, 0.1D);
            level.sendParticles(ParticleTypes.EXPLOSION,
                    player.getX(), player.getY(), player.getZ(), 75, 0.2D, 0.2D, 0.2D, 0.1D);

            GenericHenshinMod.LOGGER.info(
                    "KnightSkill: {} 终极降临爆炸演出，骑士踢冲刺开始（下压 {}）",
                    player.getName().getString(), FINAL_DASH_DOWN);
        }

        // 空中持续沿视线方向冲刺并下压
        if (FINAL_DASHED.contains(uuid) && !player.onGround()) {
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(look.x * FINAL_DASH_SPEED, FINAL_DASH_DOWN, look.z * FINAL_DASH_SPEED);
            player.hurtMarked = true;
            // 冲刺期间附加缓慢
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 4, false, false));

            // Particles only on even ticks, halving the particle packets during the dash.
            if (player.tickCount % 2 == 0) {
                level.sendParticles(ParticleTypes.EXPLOSION,
                        player.getX(), player.getY(), player.getZ(), 8, 0.4D, 0.4D, 0.4D, 0.05D);
                level.sendParticles(ParticleTypes.FLAME,
                        player.getX(), player.getY() + 0.5D, player.getZ(), 6, 0.3D, 0.3D, 0.3D, 0.05D);
            }
        }

        // 落地爆炸：范围伤害 + 击飞，低血目标附加 EXPLODE
        if (FINAL_DASHED.contains(uuid) && player.onGround() && !FINAL_EXPLODED.contains(uuid)) {
            FINAL_EXPLODED.add(uuid);

            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    player.getX(), player.getY(), player.getZ(), 15, 0.5D, 0.5D, 0.5D, 0.1D);
            level.sendParticles(ParticleTypes.EXPLOSION,
                    player.getX(), player.getY(), player.getZ(), 60, 1.2D, 0.4D, 1.2D, 0.1D);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_EXPLODE, SoundSource.NEUTRAL, 1.5F, 0.8F);

            // inflate gives a cube reaching 7.5 blocks each way, not a sphere. The caster, dead
            // entities and creative players are excluded.
            List<LivingEntity> targets = level.getEntitiesOfClass(
                    LivingEntity.class,
                    player.getBoundingBox().inflate(LAND_HIT_RANGE),
                    e -> e != player && e.isAlive()
                            && !(e instanceof Player p && p.isCreative())
            );
            for (LivingEntity target : targets) {
                // 伤害 = 5 + 坠落距离；力量每级 +3；再乘 SCALE 属性
                float impact = FINAL_VENT_DAMAGE + player.fallDistance;
                if (player.hasEffect(MobEffects.DAMAGE_BOOST)) {
                    impact += (player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
                }
                AttributeInstance scaleAttr = player.getAttribute(Attributes.SCALE);
                // Scale applies only when the attribute exists and is positive; otherwise impact
                // is left unscaled.
                if (scaleAttr != null && scaleAttr.getValue() > 0.0D) impact *= (float) scaleAttr.getValue();
                // 随机乘 1~2 倍，范围 [impact, 2impact)
                impact *= (1.0F + player.getRandom().nextFloat());
                // 重置坠落距离，后续目标只按基础伤害计算
                player.resetFallDistance();

                // 沿视线方向击飞目标
                target.push(player.getLookAngle().scale(1.5D));
                player.hurtMarked = true;

                // KRC 骑士踢伤害类型
                DamageSource source = new DamageSource(
                        player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                                .getOrThrow(RiderDamageTypes.RIDER_KICK),
                        player, player);
                // When hurt returns false because the damage was rejected, the target gets neither
                // EXPLODE nor a queued follow-up hit.
                if (target.hurt(source, impact)) {
                    // 血量低于 1/3 时附加 EXPLODE
                    if (target.getHealth() < target.getMaxHealth() / 3.0F) {
                        target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
                    }
                    // The per-player map is created lazily and keyed by target. A target hit again
                    // before its timer fires only has its timer reset to 11, not a second hit
                    // queued.
                    PENDING_KRC_HITS.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>())
                            .put(target.getUUID(), KRC_HIT_DELAY);
                    GenericHenshinMod.LOGGER.info(
                            "KnightSkill: {} 终极降临落地爆炸 {} -> KRC 骑士踢伤害 {}(随机1~2倍){}",
                            player.getName().getString(), target.getName().getString(),
                            impact, target.getHealth() < target.getMaxHealth() / 3.0F ? " + 低血 EXPLODE" : "");
                }
            }

            GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临落地爆炸收尾（原版：爆炸+7.5格伤害）",
                    player.getName().getString());
        }

        // 动画播完后停止动画并清理状态
        if (age >= FINAL_ANIM_TICKS && (FINAL_DASHED.contains(uuid) || FINAL_JUMPED.contains(uuid))) {
            stopPlayerAnimation(player);
            // Follow-up hits queued by a late landing still land after the skill ends.
            endFinalVent(uuid);
            GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临动画播完（3s），恢复正常", player.getName().getString());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only the player's own death clears state. Dead targets are skipped later by the isAlive
        // check in processPendingKrcHits.
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    // ===== 辅助 =====

    private static boolean isKnightForm(ServerPlayer player) {
        // Any Throwable from the compat layer counts as not knight form and is logged only at
        // debug level, so skill requests fail quietly.
        try {
            // ensureInit must succeed before any other KrcCompat call here.
            if (!KrcCompat.ensureInit()) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;
            String riderName = KrcCompat.getRiderName(feet.getItem());
            if (riderName == null) return false;
            String lower = riderName.toLowerCase();
            // Case-insensitive substring match: any rider name containing knight anywhere
            // qualifies, with no form check.
            if (lower.contains("knight")) return true;
            // decade 系列：需要当前形态是 knight 才算
            if (lower.contains("decade")) {
                // currentFormId never returns null, so the null check only guards. An empty result
                // fails the knight test.
                String form = currentFormId(player, feet);
                return form != null && form.toLowerCase().contains("knight");
            }
            return false;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("KnightSkill: form check failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Returns the first id in belt slots 0 to 5 that is not one of the belt's base forms. Failing
     * that, it returns the last form saved for this belt serial, then the first base form, or ""
     * when none exists, so it never returns null.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        // Fetched outside the try, so a failure here reaches isKnightForm's catch instead of
        // falling through to the saved form.
        List<String> beltIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        try {
            // Slots are scanned in order. For example, if slot 0 holds a base form id and slot 1 a
            // different id, slot 1's id is returned.
            for (int slot = 0; slot < 6; slot++) {
                String stored = KrcCompat.getFormItemId(belt, slot);
                if (stored != null && !stored.isEmpty() && !beltIds.contains(stored)) return stored;
            }
        } catch (Throwable ignored) {}
        try {
            String serial = KrcCompat.ensureBeltSerial(belt);
            // A null serial skips the saved-form lookup and goes straight to the base-form
            // fallback.
            String last = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (last != null && !last.isEmpty()) return last;
            List<String> fallback = KrcCompat.getBeltBaseFormIds(belt.getItem());
            return fallback.isEmpty() ? "" : fallback.get(0);
        } catch (Throwable t) { return ""; }
    }

    /**
     * Driven only by the owning player's ticks, so a player's queued hits advance only while that
     * player is ticking.
     */
    private static void processPendingKrcHits(ServerPlayer player) {
        UUID playerId = player.getUUID();
        Map<UUID, Integer> pending = PENDING_KRC_HITS.get(playerId);
        if (pending == null || pending.isEmpty() || !(player.level() instanceof ServerLevel level)) return;

        // An explicit iterator allows removal while walking the map, and setValue writes the
        // decremented count back into the map.
        Iterator<Map.Entry<UUID, Integer>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            int remaining = entry.getValue() - 1;
            if (remaining > 0) {
                entry.setValue(remaining);
                continue;
            }

            // The entry is removed before the target lookup, so a target that is gone, unloaded or
            // in another dimension (getEntity returns null) simply loses its hit.
            iterator.remove();
            // 延迟到期后补 5 点魔法伤害
            Entity entity = level.getEntity(entry.getKey());
            if (entity instanceof LivingEntity living && living.isAlive()) {
                float base = 5.0F;
                // A flat 5 magic damage with no strength, scale or random factor, unlike the
                // landing blast.
                living.hurt(player.damageSources().magic(), base);
                GenericHenshinMod.LOGGER.info(
                        "KnightSkill: {} 终极降临补魔法伤害 {} -> {} 点魔法伤害",
                        player.getName().getString(), living.getName().getString(), base);
            }
        }
    }

    /**
     * Steps in order: creative players bypass everything and set no cooldown. Then a shared
     * ability cooldown is checked, so after advent's 200 ticks final vent is also blocked. Then
     * the meter is charged, and the cooldown is set only once that succeeds.
     */
    private static boolean consumeEnergy(ServerPlayer player, double energyCost, int abilityCooldownTicks, String tag) {
        if (player.isCreative()) return true;
        if (KrcCompat.getAbilityCooldown(player) > 0) {
            GenericHenshinMod.LOGGER.info("KnightSkill: [energy] {} REJECT cooldown={} for {}",
                    tag, KrcCompat.getAbilityCooldown(player), player.getName().getString());
            return false;
        }
        if (!AbilityMeterService.consume(player, energyCost, "KnightSkill", tag)) {
            // true shows the message on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return false;
        }
        KrcCompat.setAbilityCooldown(player, abilityCooldownTicks);
        return true;
    }

    /**
     * Owner and mode are set before addFreshEntity, so the entity is configured before it joins
     * the level. Its yaw is random between 0 and 360 degrees.
     */
    private static void spawnDarkwing(ServerLevel level, ServerPlayer player, int attackType) {
        DarkwingEntity darkwing = new DarkwingEntity(GenericHenshinMod.DARKWING.get(), level);
        darkwing.setup(player.getUUID(), attackType);
        darkwing.moveTo(player.getX(), player.getY(), player.getZ(),
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(darkwing);
    }

    /**
     * Only advent-mode Darkwings owned by this player are discarded; final vent Darkwings are left
     * alone.
     */
    private static void clearAdventDarkwings(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        for (DarkwingEntity darkwing : level.getEntitiesOfClass(DarkwingEntity.class,
                player.getBoundingBox().inflate(64.0D),
                e -> e.isAlive() && e.isAdvent() && player.getUUID().equals(e.getOwnerUUID()))) {
            darkwing.discard();
        }
    }

    private static void playSound(ServerPlayer player, ResourceLocation id) {
        // A null player in the level playSound call means the caster also receives the sound,
        // along with others nearby.
        player.level().playSound(null,
                player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(id), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /** 向同维度玩家广播玩家动画 */
    private static void sendPlayerAnimation(ServerPlayer player, String animName) {
        // Packets carry the entity id, and go to every player in the same dimension, not just
        // those nearby.
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level,
                new PlayerAnimationPacket(player.getId(), animName));
    }

    /** 向同维度玩家广播停止玩家动画 */
    private static void stopPlayerAnimation(ServerPlayer player) {
        // Sent only at the normal end at age 60; clear() sends no stop packet.
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level,
                new StopPlayerAnimationPacket(player.getId()));
    }
}
