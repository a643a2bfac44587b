/*
 * Runs a timed punch on the server for transformed players whose belt form and main-hand weapon
 * match, and a passive bonus hit when a player in a bowgun form damages a low-health target.
 * startPunchFromKrc checks the form and weapon after the meter has been charged, refunds and
 * cancels on failure, and otherwise stores a PunchState and broadcasts animation packets.
 * onPlayerTick advances that state: dragon forms jump at tick 13, a forced dash and area damage
 * start at tick 18, and the punch ends at tick 26. Hits that leave a target below a third of its
 * max health spawn an explosion mark entity. Static maps hold per-player and per-target timers
 * that are stepped once per server tick and cleared by the death, logout and level-leave handlers.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.KuugaStabPosePacket;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 空我拳击服务（server 端）。
 *
 * 设计：
 *   - 泰坦 / 青龙形态，且主手持泰坦剑 / 青龙杖；由 KRC 扣除能量后触发，冷却 100 tick。
 *   - PlayerTick：第 18-25 tick 沿朝向冲刺，第 18 tick 起范围伤害（15+rand(0,6)），
 *     给予 60 tick 减速 II；每个目标只命中一次。
 *   - 造成伤害后，目标当前 HP < 最大 HP / 3 → 生成残血标记，40 tick 后爆炸。
 *
 * 残血爆炸（KuugaExplodeMarkEntity）：
 *   - Rising 及以后形态半径 6 格；其余形态 3 格。
 */
public final class KuugaPunchService {

    private KuugaPunchService() {}

    private static final String ANIM_JN1 = "kuuga_jn1";
    /**
     * Only used as the refund amount when a started punch is rejected; the charge itself is taken
     * before startPunchFromKrc runs.
     */
    private static final double PUNCH_ENERGY = 100.0;
    /**
     * Written into the KRC ability cooldown only when a punch is accepted; rejected punches set no
     * cooldown.
     */
    private static final int COOLDOWN_TICKS = 100;
    private static final int HIT_START_TICK = 18;
    /**
     * tickPunch increments before it checks, so the punch lasts 26 player ticks; the same value is
     * sent as the stab-pose duration.
     */
    private static final int ANIM_TOTAL_TICKS = 26;        // 动画总时长（~1.3s）
    private static final double HIT_FORWARD = 2.0;         // 命中点距身体中心 2 格
    /**
     * The box is built around a point at foot height, so it spans from 1.5 below the feet to 1.5
     * above them, and 3 blocks across horizontally.
     */
    private static final double HIT_RANGE = 1.5;           // AABB inflate 1.5

    // 第 18 tick 起，持续 8 tick 强制冲刺
    private static final int PUNCH_DASH_START_TICK = 18;
    /**
     * Scales only the horizontal part of the look vector, so looking down slows the dash: a look
     * of (0.5, -0.7, 0.5) gives 0.4 per axis.
     */
    private static final double PUNCH_DASH_SPEED = 0.8;     // 沿朝向水平速度
    private static final double HIT_KNOCKBACK = 2.0;        // 击退向量倍率
    private static final int PUNCH_HIT_MIN = 15;
    /**
     * nextInt(6) yields 0 to 5, so damage ranges from 15 to 20 inclusive.
     */
    private static final int PUNCH_HIT_RANGE = 6;
    private static final int STUN_TICKS = 60;
    private static final int STUN_AMPLIFIER = 1;        // 减速 II

    // 青龙形态在第 13 tick 垂直起跳约 2 格
    private static final int DRAGON_JUMP_TICK = 13;
    private static final double DRAGON_JUMP_VELOCITY = 0.566;

    // 天马被动的能量消耗与冷却
    private static final double PEGASUS_ENERGY = 150.0;
    /**
     * Counted in server ticks, because the map is stepped once per server tick in onPlayerTick.
     */
    private static final int PEGASUS_COOLDOWN_TICKS = 100;

    // 空我腰带物品 ID
    private static final Set<String> KUUGA_BELT_IDS = Set.of(
            "kamenridercraft:arcle",
            "kamenridercraft:manga_arcle");

    private static final String TITAN_SWORD = "kamenridercraft:titan_sword";
    private static final String DRAGON_ROD  = "kamenridercraft:dragon_rod";
    private static final String PEGASUS_BOWGUN = "kamenridercraft:pegasus_bowgun";

    /**
     * Holds one entry per player in the middle of a punch; an entry blocks a second start and is
     * the gate for tickPunch. It is removed when the counter finishes or by clear().
     */
    private static final Map<UUID, PunchState> ACTIVE_PUNCH = new ConcurrentHashMap<>();

    // ===== 天马形态限制 + 残血标记 =====
    // ISOLATED: 隔离期内每 tick 取消 KRC 技能
    // MARK_TIMER: 残血标记倒计时，期间同一目标不再触发天马被动
    private static final int ISOLATION_TICKS = 40;     // 2 秒
    /**
     * Counts down only in its own player's tick event, not once per server tick, and is dropped by
     * clear().
     */
    private static final Map<UUID, Integer> ISOLATED = new ConcurrentHashMap<>();
    /**
     * Keyed by target UUID; the Pegasus passive sets it to ISOLATION_TICKS, and while an entry
     * exists that target is skipped.
     */
    private static final Map<UUID, Integer> MARK_TIMER = new ConcurrentHashMap<>();
    // 天马被动：记录每个目标最近一次触发的 game tick
    private static final Map<UUID, Long> PEGASUS_HIT_TICK = new ConcurrentHashMap<>();
    /**
     * Keyed by attacker UUID; any value above zero blocks that attacker's passive.
     */
    private static final Map<UUID, Integer> PEGASUS_COOLDOWN = new ConcurrentHashMap<>();
    // Server tick on which MARK_TIMER and PEGASUS_COOLDOWN last stepped.
    private static volatile int lastCountdownTick = -1;

    public static boolean tryPunch(ServerPlayer player) {
        // No-op; the punch is started from startPunchFromKrc() after KRC has consumed the meter.
        return false;
    }

    /**
     * Both rejection paths refund the meter and reset the KRC ability name and tick, and only the
     * weapon path shows a message. Failed init, an untransformed player or an already running
     * punch return earlier with no refund. Exceptions are logged and swallowed.
     */
    public static void startPunchFromKrc(ServerPlayer player) {
        try{
            if (!KrcCompat.ensureInit()) return;
            if (!KrcCompat.isTransformed(player)) return;
            if (ACTIVE_PUNCH.containsKey(player.getUUID())) return;
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            String formId = readFormId(player, belt);
            if (!isPunchForm(formId)) {
                refundKrcMeter(player, PUNCH_ENERGY);
                cancelKrcAbility(player);
                KrcCompat.setUsedAbility(player, "");
                KrcCompat.setAbilityTick(player, 0);
                return;
            }
            if (!hasRequiredWeapon(player, formId)) {
                refundKrcMeter(player, PUNCH_ENERGY);
                cancelKrcAbility(player);
                KrcCompat.setUsedAbility(player, "");
                KrcCompat.setAbilityTick(player, 0);
                player.displayClientMessage(
                        Component.translatable("message.generic_henshin.kuuga_punch_weapon"), true);
                return;
            }
            // On success the KRC ability state is cleared in the same way before the cooldown is
            // written. The form ID is stored in PunchState, so a form change mid-punch does not
            // affect the jump or the mark radius.
            cancelKrcAbility(player);
            KrcCompat.setUsedAbility(player, "");
            KrcCompat.setAbilityTick(player, 0);
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
            sendPlayerAnimation(player, ANIM_JN1);
            ACTIVE_PUNCH.put(player.getUUID(), new PunchState(formId));
            // The pose packet goes to every player in the dimension and carries the full animation
            // length.
            if (player.level() instanceof ServerLevel sl) {
                PacketDistributor.sendToPlayersInDimension(sl,
                        new KuugaStabPosePacket(player.getId(), ANIM_TOTAL_TICKS));
            }
            GenericHenshinMod.LOGGER.info("KuugaPunch: {} 空我骑士拳触发（KRC 扣费后启动，冷却 {}t，formId={}）",
                    player.getName().getString(), COOLDOWN_TICKS, formId);
        }catch(Throwable t){
            GenericHenshinMod.LOGGER.warn("KuugaPunch.startPunchFromKrc failed: {}", t.toString());
        }
    }

    /** 前置条件不满足时退还 KRC 能量表。 */
    private static void refundKrcMeter(ServerPlayer player, double amount) {
        try{
            AttributeInstance attr = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
            // Adds the amount to the attribute's current value and writes the sum as the base; a
            // missing attribute leaves the meter unchanged.
            if (attr != null) attr.setBaseValue(attr.getValue() + amount);
        }catch(Throwable t){
            GenericHenshinMod.LOGGER.debug("KuugaPunch refundKrcMeter failed: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Fires for every player; client-side players are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uuid = player.getUUID();
        Integer iso = ISOLATED.get(uuid);
        // Each of this player's ticks cancels the KRC ability while an entry exists: a value of 3
        // cancels on three ticks, then the entry is removed.
        if (iso != null) {
            cancelKrcAbility(player);
            KrcCompat.setUsedAbility(player, "");
            KrcCompat.setAbilityTick(player, 0);
            if (iso <= 1) ISOLATED.remove(uuid);
            else ISOLATED.put(uuid, iso - 1);
        }

        // 残血标记倒计时：到 0 自动移除。
        // Both shared maps step once per server tick, in the first player tick event of that tick,
        // however many players are online.
        int serverTick = player.server.getTickCount();
        if (serverTick != lastCountdownTick && !MARK_TIMER.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = MARK_TIMER.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                // An entry at 1 is removed rather than decremented to 0, so a countdown of N lasts
                // N steps.
                if (e.getValue() <= 1) it.remove();
                else e.setValue(e.getValue() - 1);
            }
        }
        if (serverTick != lastCountdownTick && !PEGASUS_COOLDOWN.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = PEGASUS_COOLDOWN.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                if (e.getValue() <= 1) it.remove();
                else e.setValue(e.getValue() - 1);
            }
        }
        // Recorded only after both loops; writing it between them would stop PEGASUS_COOLDOWN from
        // ever stepping.
        lastCountdownTick = serverTick;

        // The countdowns above run in any player's tick; only a player with an active punch goes
        // further.
        if (!ACTIVE_PUNCH.containsKey(uuid)) return;
        // Ends the punch if the player detransforms or swaps to a non-Kuuga belt mid-animation.
        // The stop packet is sent here because tickPunch's own end path will not run.
        if (!KrcCompat.isTransformed(player) || !isKuugaContext(player)) {
            clear(uuid);
            stopPlayerAnimation(player);
            return;
        }
        tickPunch(player, uuid);
    }

    /**
     * The first call sees tick 1. The dash covers ticks 18 to 25 (8 ticks), damage is tried on
     * ticks 18 through 26, and on tick 26 damage runs before the punch ends.
     */
    private static void tickPunch(ServerPlayer player, UUID uuid) {
        PunchState s = ACTIVE_PUNCH.get(uuid);
        if (s == null) return;
        s.tick++;

        // 第 13 tick：青龙形态垂直起跳
        if (s.tick == DRAGON_JUMP_TICK && isDragonForm(s.sourceFormId)) {
            Vec3 v = player.getDeltaMovement();
            // Replaces only the vertical velocity and keeps horizontal motion; hurtMarked makes
            // the server push the new velocity to the client.
            player.setDeltaMovement(v.x, DRAGON_JUMP_VELOCITY, v.z);
            player.hurtMarked = true;
            GenericHenshinMod.LOGGER.debug("KuugaPunch: {} 青龙形态 0.67s 起跳 2 格（vy={}）",
                    player.getName().getString(), DRAGON_JUMP_VELOCITY);
        }

        // 第 18-25 tick 沿朝向水平冲刺
        if (s.tick >= PUNCH_DASH_START_TICK && s.tick < ANIM_TOTAL_TICKS) {
            // The dash forces vertical velocity to 0, so from tick 18 on it overrides whatever
            // remains of the tick-13 dragon jump.
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(
                look.x * PUNCH_DASH_SPEED, 0.0, look.z * PUNCH_DASH_SPEED);
            player.hurtMarked = true;
        }

        if (s.tick >= HIT_START_TICK) {
            doPunchDamage(player, s);
        }
        if (s.tick >= ANIM_TOTAL_TICKS) {
            // 动画结束：清除水平位移，保留垂直速度。
            player.setDeltaMovement(0.0, player.getDeltaMovement().y, 0.0);
            // Removal happens here rather than in onPlayerTick, so tick 26's damage pass still
            // runs.
            ACTIVE_PUNCH.remove(uuid);
            stopPlayerAnimation(player);
        }
    }

    /**
     * Called on every tick from 18 to 26 with a fresh box in front of the player, so a target that
     * walks into range on any of those ticks is still hit, and at most once.
     */
    private static void doPunchDamage(ServerPlayer player, PunchState s) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        Vec3 look = player.getLookAngle();
        // 命中中心在身前 2 格
        Vec3 center = player.position().add(look.x * HIT_FORWARD, 0.0, look.z * HIT_FORWARD);
        boolean anyHit = false;

        // inflate 1.5 = ±1.5 格外扩
        for (LivingEntity le : sl.getEntitiesOfClass(
                LivingEntity.class, new AABB(center, center).inflate(HIT_RANGE),
                e -> e != player && e.isAlive())) {

            UUID targetId = le.getUUID();
            // Set.add returns false for a UUID already struck during this punch, which skips it.
            if (!s.struck.add(targetId)) continue;

            // 每个目标只命中一次；命中前清无敌帧。
            le.invulnerableTime = 0;
            float damage = PUNCH_HIT_MIN + player.getRandom().nextInt(PUNCH_HIT_RANGE);
            // push adds the look vector times 2, including its vertical part; looking level gives
            // a horizontal shove of length 2.
            le.push(look.scale(HIT_KNOCKBACK));
            le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, STUN_TICKS, STUN_AMPLIFIER, false, true));
            player.hurtMarked = true;
            // The plain magic source carries no attacker entity, so onAttackHit finds no player
            // and does not fire on these hits.
            le.hurt(player.damageSources().magic(), damage);
            anyHit = true;

            // 残血判定 → 生成 KuugaExplodeMarkEntity。
            boolean low = le.getHealth() < le.getMaxHealth() / 3.0f;
            // Health is read after the damage, so a target killed by the hit (health 0) also
            // passes.
            if (low) {
                spawnKuugaMark(player, le, s.sourceFormId);
            }
            GenericHenshinMod.LOGGER.info("KuugaPunch: {} 骑士拳命中 [{}] 伤害={}，残血判定={}",
                    player.getName().getString(), le.getName().getString(), damage, low);
        }

        // At most one sound and one explosion particle per tick, and only on ticks when a new
        // target was hit, placed one block above the hit centre.
        if (anyHit) {
            sl.playSound(null, center.x, center.y + 1.0, center.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.3f, 1.1f);
            sl.sendParticles(ParticleTypes.EXPLOSION,
                    center.x, center.y + 1.0, center.z,
                    1, 0, 0, 0, 0);
        }
    }

    /** 残血命中：生成 KuugaExplodeMarkEntity 标记实体（倒计时后爆炸）。 */
    private static void spawnKuugaMark(ServerPlayer player, LivingEntity target, String formId) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        // Rising 及以后形态 6 格（variant=1）；其余形态 3 格（variant=0）
        float radius = isRisingOrLater(formId) ? 6.0f : 3.0f;
        KuugaExplodeMarkEntity mark =
                new KuugaExplodeMarkEntity(
                        GenericHenshinMod.KUUGA_EXPLODE_MARK.get(), sl);
        mark.setup(target, radius, isRisingOrLater(formId) ? 1 : 0, player.getUUID());
        sl.addFreshEntity(mark);
        GenericHenshinMod.LOGGER.info(
                "KuugaPunch: {} 残血命中 {} → 胸口空我图案 40t 延迟爆炸 r={} variant={}",
                player.getName().getString(), target.getName().getString(), radius,
                isRisingOrLater(formId) ? 1 : 0);
    }

    /** 天马形态 + 主手天马弩命中残血目标 → 消耗能量，附加魔法伤害并挂残血标记。
     *  仅在攻击者处于空我体系且已变身时触发。 */
    @SubscribeEvent
    public static void onAttackHit(LivingDamageEvent.Post event) {
        try{
            if (!((Object) event.getEntity() instanceof LivingEntity target)) return;
            Entity src = event.getSource().getEntity();
            // Falls back to the direct entity when the causing entity is not a player.
            if (!(src instanceof ServerPlayer player)){
                src = event.getSource().getDirectEntity();
            }
            // Damage a player deals to itself is ignored.
            if (!(src instanceof ServerPlayer attacker) || target == attacker) return;

            // 检查：攻击者处于空我体系 + 当前形态为天马 + 主手弓枪
            ItemStack feet = attacker.getItemBySlot(EquipmentSlot.FEET);
            if (feet.isEmpty() || !isKuugaContext(attacker)) return;

            String formId = readFormId(attacker, feet);
            if (!isPegasusForm(formId)) return;

            ItemStack mh = attacker.getMainHandItem();
            if (mh.isEmpty() || !itemIs(mh.getItem(), PEGASUS_BOWGUN)) return;
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(attacker)) return;

            // 目标 HP < 1/3 才触发天马被动。
            if (target.getHealth() >= target.getMaxHealth() / 3.0f) return;

            Integer cooldown = PEGASUS_COOLDOWN.get(attacker.getUUID());
            if (cooldown != null && cooldown > 0) return;

            // 同一目标 20 tick 内不重复触发。
            long nowTick = attacker.serverLevel().getGameTime();
            Long lastHitTick = PEGASUS_HIT_TICK.get(target.getUUID());
            // Uses level game time, separate from the countdown maps, so it still holds when those
            // maps are not stepped.
            if (lastHitTick != null && nowTick - lastHitTick < 20) return;
            if (MARK_TIMER.containsKey(target.getUUID())) return;

            // 创造模式不消耗能量。
            if (!attacker.isCreative()
                    && !AbilityMeterService.consume(attacker, PEGASUS_ENERGY,
                    "KuugaPegasus", "pegasus_passive")) {
                return;
            }
            // The 100 tick cooldown starts once energy is paid, after the per-target checks
            // above, so a skipped target costs nothing.
            PEGASUS_COOLDOWN.put(attacker.getUUID(), PEGASUS_COOLDOWN_TICKS);

            // 输出 1 次 15+rand(0,6) 魔法伤害，再挂 40 tick 空我残血标记。
            target.invulnerableTime = 0;
            float damage = PUNCH_HIT_MIN + attacker.getRandom().nextInt(PUNCH_HIT_RANGE);
            // This magic source has no attacker entity, so this hurt call does not re-enter
            // onAttackHit.
            target.hurt(attacker.damageSources().magic(), damage);
            spawnKuugaMark(attacker, target, formId);
            // The mark lifetime reuses the 40-tick ISOLATION_TICKS value.
            MARK_TIMER.put(target.getUUID(), ISOLATION_TICKS);
            PEGASUS_HIT_TICK.put(target.getUUID(), nowTick);
            GenericHenshinMod.LOGGER.info(
                    "KuugaPegasus: {} 天马弩被动命中残血 [{}] 附加魔法伤害={}",
                    attacker.getName().getString(), target.getName().getString(), damage);

        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("KuugaPegasus passive failed: {}", t.toString());
        }
    }


    // ===== Helper =====

    private static boolean isKuugaBelt(Item belt) {
        if (belt == null) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(belt);
        if (id == null) return false;
        return KUUGA_BELT_IDS.contains(id.toString());
    }

    /** 脚部腰带是否属于空我体系（空我腰带、骑士名含 kuuga，或 Decade 当前为空我形态） */
    public static boolean isKuugaContext(ServerPlayer player) {
        try{
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            if (feet.isEmpty()) return false;
            // Known belt IDs match at once, with no KRC lookup.
            if (isKuugaBelt(feet.getItem())) return true;
            if (!KrcCompat.ensureInit() || !KrcCompat.isBelt(feet.getItem())) return false;
            String rider = KrcCompat.getRiderName(feet.getItem());
            if (rider == null) return false;
            String riderLower = rider.toLowerCase();
            String formId = readFormId(player, feet).toLowerCase();
            // A rider name containing "decade" counts only when the form ID contains "kuuga" (e.g.
            // "kuuga_titan"); a rider name containing "kuuga" counts for any form.
            return (riderLower.contains("decade") && formId.contains("kuuga")) || riderLower.contains("kuuga");
        }catch(Throwable t){
            return false;
        }
    }

    private static boolean itemIs(Item item, String registryId) {
        if (item == null) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id != null && registryId.equals(id.toString());
    }

    public static boolean isPunchForm(String formId) {
        // Plain substring tests on the lowercased ID; a null ID becomes "" and matches nothing.
        String f = formId == null ? "" : formId.toLowerCase();
        return f.contains("kuuga_titan") || f.contains("kuuga_rising_titan")
                || f.contains("kuuga_dragon") || f.contains("kuuga_rising_dragon");
    }

    /** 青龙 / Rising 青龙形态。 */
    private static boolean isDragonForm(String formId) {
        String f = formId == null ? "" : formId.toLowerCase();
        return f.contains("kuuga_dragon") || f.contains("kuuga_rising_dragon");
    }

    private static boolean isPegasusForm(String formId) {
        String f = formId == null ? "" : formId.toLowerCase();
        return f.contains("kuuga_pegasus") || f.contains("kuuga_rising_pegasus");
    }

    /** Rising / Amazing / Ultimate 形态 — 残血标记爆炸 6 格；其他形态 3 格。 */
    private static boolean isRisingOrLater(String formId) {
        String f = formId == null ? "" : formId.toLowerCase();
        // Checks the whole form ID, so any ID containing one of these words qualifies.
        return f.contains("rising") || f.contains("amazing") || f.contains("ultimate");
    }

    public static boolean hasRequiredWeapon(ServerPlayer player, String formId) {
        ItemStack mh = player.getMainHandItem();
        if (mh.isEmpty()) return false;
        String f = formId == null ? "" : formId.toLowerCase();
        // The titan test runs first, so an ID that contains both titan and dragon names requires
        // the sword.
        if (f.contains("kuuga_titan") || f.contains("kuuga_rising_titan")) {
            return itemIs(mh.getItem(), TITAN_SWORD);
        }
        if (f.contains("kuuga_dragon") || f.contains("kuuga_rising_dragon")) {
            return itemIs(mh.getItem(), DRAGON_ROD);
        }
        return false;
    }

    /**
     * Scans form slots 0 to 5 and returns the first non-empty ID that is not in the belt's base
     * list. Otherwise it returns the first base ID, or "" when there are none or an exception
     * occurs, and "" fails every form test.
     */
    public static String readFormId(ServerPlayer player, ItemStack belt) {
        try{
            // 优先返回第一个非基础形态的 form item，否则回退到第一个基础形态
            List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
            for (int i = 0; i < 6; i++) {
                String id = KrcCompat.getFormItemId(belt, i);
                if (id == null || id.isEmpty()) continue;
                if (base != null && base.contains(id)) continue;
                return id;
            }
            return (base == null || base.isEmpty()) ? "" : base.get(0);
        }catch(Throwable t){
            return "";
        }
    }

    private static void cancelKrcAbility(ServerPlayer player) {
        try{
            // The class and method are looked up by reflection on every call; failures are logged
            // at debug level only.
            Class<?> util = Class.forName("com.kelco.kamenridercraft.abilities.AbilityUtil");
            Method m = util.getMethod("cancelAbility", LivingEntity.class, String.class, int.class);
            m.invoke(null, player, "", 0);
        }catch( Throwable t){
            GenericHenshinMod.LOGGER.debug("KuugaPunch cancelAbility failed: {}", t.toString());
        }
    }

    private static void sendPlayerAnimation(ServerPlayer player, String animationName) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl, new PlayerAnimationPacket(player.getId(), animationName));
        }
    }

    private static void stopPlayerAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl, new StopPlayerAnimationPacket(player.getId()));
        }
    }

    // ===== cleanup =====

    public static void clear(UUID uuid) {
        // Touches only player-keyed punch and isolation state; the target-keyed maps and the
        // Pegasus cooldown run out through their own countdowns.
        ACTIVE_PUNCH.remove(uuid);
        ISOLATED.remove(uuid);
    }

    /** 玩家死亡：取消空我拳状态并停止玩家动画 */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // The stop packet is sent here because the punch ends early with no final tick.
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
            stopPlayerAnimation(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Also fires on a dimension change, which ends a punch without sending a stop packet.
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    // ===== 状态持有 =====

    private static final class PunchState {
        /**
         * Counts the ticks since the start; it is incremented only by tickPunch.
         */
        int tick;
        /**
         * Collects targets hit during this punch so each is damaged at most once.
         */
        final Set<UUID> struck = ConcurrentHashMap.newKeySet();
        final String sourceFormId; // 发动时的 formId

        PunchState(String sourceFormId) {
            // Null is stored as "", which the form tests treat as no match.
            this.sourceFormId = sourceFormId == null ? "" : sourceFormId;
        }
    }
}
