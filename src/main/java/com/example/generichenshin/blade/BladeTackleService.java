/*
 * Runs a two-stage Blade charge attack on the server. tryTackle checks the rider form, energy and
 * cooldown, then schedules a launch. onPlayerTick waits five ticks and then drives a twelve-tick
 * dash; on each dash tick the player's targets in front are damaged, pinned and dragged along. All
 * state lives in static maps keyed by player UUID, shared by the tick handler, the damage helpers
 * and clear. Each target takes direct damage once per dash, and further damage is queued in
 * PENDING_SETTLE and paid later by game time. Each target's direct plus queued damage is kept
 * under a per-dash cap.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Blade 冲击野猪攻击：装卡(5t) -> 冲刺撞击(12t 持续判定)。
 */
public final class BladeTackleService {

    private static final ResourceLocation CARD_LOADING_SOUND =
        ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_card_loading");
    private static final ResourceLocation TACKLE_SOUND =
        ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_tackle");

    /**
     * Only the dash constants below feed the damage path; this magic-damage value is not read by
     * the shown methods.
     */
    private static final float TACKLE_MAGIC_DAMAGE = 6.0f;
    private static final float TACKLE_DASH_TICK_DAMAGE = 4.0f;
    /** 单个目标在一次冲刺中累计伤害上限，达到后不再受到伤害。 */
    private static final float TACKLE_DASH_DAMAGE_CAP = TACKLE_DASH_TICK_DAMAGE * 6.0f;
    private static final double TACKLE_CARRY_AHEAD = 0.8d;
    private static final double TACKLE_CARRY_RANGE = 8.0d;
    /**
     * Inflated on every side of a point, so hits land inside a cube 3.5 blocks wide.
     */
    private static final double TACKLE_HIT_RANGE = 1.75d;
    private static final float TACKLE_KNOCKBACK = 1.5f;
    /**
     * Card-loading wait between tryTackle and the dash, measured in player.tickCount.
     */
    private static final int TACKLE_DELAY_TICKS = 5;
    /**
     * Multiplies only the horizontal look components; vertical speed is scaled by 0.3 in
     * onPlayerTick instead.
     */
    private static final double TACKLE_DASH_SPEED = 1.5d;
    private static final int TACKLE_DASH_TICKS = 12;
    /** 待结算伤害的延迟（20 tick）。 */
    private static final int TACKLE_SETTLE_DELAY = 20;

    /**
     * Player UUID to the player.tickCount at which the dash launches; this is a different clock
     * from the game time used for settling.
     */
    private static final Map<UUID, Integer> PENDING_TACKLE = new ConcurrentHashMap<>();
    /**
     * Player UUID to remaining dash ticks; an entry exists only while a dash is running.
     */
    private static final Map<UUID, Integer> DASHING_TICKS = new ConcurrentHashMap<>();
    /** 每个玩家当前冲刺已结算的伤害：UUID -> (目标UUID -> 累计魔法伤害)。 */
    private static final Map<UUID, Map<UUID, Float>> DASH_DAMAGE = new ConcurrentHashMap<>();
    /** 已命中、需要在冲刺期间持续携带的目标：UUID -> 命中目标 UUID 集合。 */
    private static final Map<UUID, Set<UUID>> STUCK_TARGETS = new ConcurrentHashMap<>();
    /** 每个玩家待结算的伤害：UUID -> (目标UUID -> 待结算伤害)。 */
    private static final Map<UUID, Map<UUID, PendingSettle>> PENDING_SETTLE = new ConcurrentHashMap<>();
    /** 当前冲刺已过 tick。 */
    private static final Map<UUID, Integer> DASH_ELAPSED = new ConcurrentHashMap<>();

    /**
     * Mutable queued payment for one target: amount grows on each dash tick, while dueTick stays
     * at the value set when the entry was first created.
     */
    private static final class PendingSettle {
        float amount;
        long dueTick; // 何时可以结算（game time）
        PendingSettle(float amount, long dueTick) { this.amount = amount; this.dueTick = dueTick; }
    }

    private BladeTackleService() {
    }

    /**
     * Returns false only when the player is not in a Blade form, and true otherwise, even when
     * cooldown or energy stops the attack.
     */
    public static boolean tryTackle(ServerPlayer player) {
        if (!isBladeForm(player)) return false;
        UUID id = player.getUUID();
        int cooldown = KrcCompat.getAbilityCooldown(player);
        // An active cooldown silently swallows the request without a message.
        if (cooldown > 0) return true;
        double cost = getPunchEnergyCost();
        // Creative players skip the energy charge; everyone else must pay 100 meter points or the
        // attack is refused.
        if (!player.isCreative() && !AbilityMeterService.consume(player, cost, "BladeTackle", "tackle")) {
            player.displayClientMessage(
                Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return true;
        }
        // The cooldown starts now, at card loading, so the 100-tick cooldown covers the 5-tick
        // wait and the 12-tick dash.
        KrcCompat.setAbilityCooldown(player, getPunchCooldownTicks());
        sendPlayerAnimation(player, "blade_card_loading");
        playSound(player, CARD_LOADING_SOUND);
        PENDING_TACKLE.put(id, player.tickCount + TACKLE_DELAY_TICKS);
        GenericHenshinMod.LOGGER.info(
            "BladeTackle: {} 冲击野猪触发（-{} 能量，冷却 {}t），{}t 后攻击",
            player.getName().getString(), cost, getPunchCooldownTicks(), TACKLE_DELAY_TICKS);
        return true;
    }

    /**
     * Accepts a belt whose rider key names Blade, or a Decade belt whose current form names Blade.
     * Any exception from the compat layer yields false.
     */
    private static boolean isBladeForm(ServerPlayer player) {
        try {
            if (!KrcCompat.ensureInit()) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
            if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem())) return false;
            String riderKey = KrcCompat.getRiderName(beltStack.getItem());
            if (riderKey == null) return false;
            String lower = riderKey.toLowerCase();
            // The "blades" exclusion keeps keys such as "blades" from matching the plain "blade"
            // test.
            if (lower.contains("blade") && !lower.contains("blades")) return true;
            if (lower.contains("decade")) {
                String form = currentFormId(player, beltStack);
                return form != null && form.toLowerCase().contains("blade")
                    && !form.toLowerCase().contains("blades");
            }
            return false;
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.debug("BladeTackle: form check failed: {}", e.toString());
            return false;
        }
    }

    /**
     * Returns the first non-base form item in slots 0 to 5. If there is none, it falls back to the
     * last form remembered for this belt serial, then to the first base form, then to "".
     */
    private static String currentFormId(ServerPlayer player, ItemStack beltStack) {
        java.util.List<String> baseForms = KrcCompat.getBeltBaseFormIds(beltStack.getItem());
        try {
            for (int i = 0; i < 6; i++) {
                String formId = KrcCompat.getFormItemId(beltStack, i);
                // Base-form items are skipped so that only a swapped-in form counts as the current
                // one.
                if (formId != null && !formId.isEmpty() && !baseForms.contains(formId)) return formId;
            }
        } catch (Throwable ignored) {}
        try {
            String serial = KrcCompat.ensureBeltSerial(beltStack);
            String trackerForm = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (trackerForm != null && !trackerForm.isEmpty()) return trackerForm;
            baseForms = KrcCompat.getBeltBaseFormIds(beltStack.getItem());
            return baseForms.isEmpty() ? "" : baseForms.get(0);
        } catch (Throwable ignored) { return ""; }
    }

    private static double getPunchEnergyCost() { return 100.0D; }
    private static int getPunchCooldownTicks() { return 100; }

    /**
     * Listens to the post-tick phase and handles only server players.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();

        Integer dashLeft = DASHING_TICKS.get(id);
        if (dashLeft != null && dashLeft > 0) {
            Vec3 look = player.getLookAngle();
            // Overwrites velocity each tick; the vertical part is damped to 0.3 of the look so
            // looking up or down barely lifts or sinks the player.
            player.setDeltaMovement(look.x * TACKLE_DASH_SPEED, look.y * 0.3d, look.z * TACKLE_DASH_SPEED);
            // Marks the velocity change so it is sent to the client, which would otherwise keep
            // predicting its own motion.
            player.hurtMarked = true;
            DASH_ELAPSED.merge(id, 1, Integer::sum);
            // 每 tick 携带已命中/附近目标 + 伤害/状态 + 结算待结算
            doTackleDamage(player);
            settlePending(player);
            DASHING_TICKS.put(id, dashLeft - 1);
            // On the last dash tick the summary is logged before DASH_ELAPSED is dropped;
            // DASH_DAMAGE and STUCK_TARGETS stay until the next launch or clear.
            if (dashLeft - 1 <= 0) {
                DASHING_TICKS.remove(id);
                logDashSummary(player);
                DASH_ELAPSED.remove(id);
            }
            // While dashing, the launch check below is skipped.
            return;
        }

        // 非冲刺期间也要结算待结算伤害
        settlePending(player);

        Integer launchAt = PENDING_TACKLE.get(id);
        // The launch happens on the first tick where tickCount has reached the scheduled value.
        if (launchAt == null || player.tickCount < launchAt) return;

        // Per-dash hit and damage state is reset here, but PENDING_SETTLE is kept, so payments
        // queued by an earlier dash still settle.
        PENDING_TACKLE.remove(id);
        STUCK_TARGETS.remove(id);
        DASH_DAMAGE.remove(id);
        DASH_ELAPSED.put(id, 0);
        sendPlayerAnimation(player, "blade_tackle");
        playSound(player, TACKLE_SOUND);
        DASHING_TICKS.put(id, TACKLE_DASH_TICKS);

        GenericHenshinMod.LOGGER.info("BladeTackle: {} 冲击野猪攻击开始冲刺（{}t）",
            player.getName().getString(), TACKLE_DASH_TICKS);
    }

    /** 冲刺结束汇总日志（调试） */
    private static void logDashSummary(ServerPlayer player) {
        try {
            UUID id = player.getUUID();
            Map<UUID, Float> dmgMap = DASH_DAMAGE.get(id);
            Map<UUID, PendingSettle> pendingMap = PENDING_SETTLE.get(id);
            // total counts targets that have recorded damage in this dash, not hits.
            int total = dmgMap == null ? 0 : dmgMap.size();
            float immediate = 0f;
            float pending = 0f;
            if (dmgMap != null) for (float d : dmgMap.values()) immediate += d;
            if (pendingMap != null) for (PendingSettle p : pendingMap.values()) pending += p.amount;
            float grand = immediate + pending;
            // The cap is per target: direct plus pending damage of one target.
            boolean capped = false;
            if (dmgMap != null) for (Map.Entry<UUID, Float> e : dmgMap.entrySet()) {
                PendingSettle p = pendingMap == null ? null : pendingMap.get(e.getKey());
                if (e.getValue() + (p == null ? 0f : p.amount) >= TACKLE_DASH_DAMAGE_CAP) capped = true;
            }
            GenericHenshinMod.LOGGER.info(
                "BladeTackle: {} 冲刺结算 命中={}个 即时={} 延迟待结={} 合计={} 触顶={}",
                player.getName().getString(), total, immediate, pending, grand, capped);
        } catch (Throwable ignored) {}
    }

    /** 结算已到期的待结算伤害。 */
    private static void settlePending(ServerPlayer player) {
        Map<UUID, PendingSettle> map = PENDING_SETTLE.get(player.getUUID());
        if (map == null || map.isEmpty()) return;
        // Settling needs game time and entity lookup from a ServerLevel.
        if (!(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Settled damage is merged into the per-dash totals so the cap and the summary see it.
        Map<UUID, Float> dmgMap = DASH_DAMAGE.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        java.util.List<UUID> done = new java.util.ArrayList<>();
        for (Map.Entry<UUID, PendingSettle> e : map.entrySet()) {
            PendingSettle ps = e.getValue();
            if (now < ps.dueTick) continue;
            // Entries are marked done before the liveness check, so a due entry for a dead or
            // unloaded target is dropped without dealing damage.
            done.add(e.getKey());
            Entity ent = level.getEntity(e.getKey());
            if (!(ent instanceof LivingEntity living) || !living.isAlive() || ps.amount <= 0f) continue;
            float actual = hurtBypassingIFrames(player, living, ps.amount);
            dmgMap.merge(e.getKey(), actual, Float::sum);
            GenericHenshinMod.LOGGER.info("BladeTackle: {} 无敌帧结束，延迟结算 {} -> 实际 {} 点",
                player.getName().getString(), living.getName().getString(), actual);
        }
        // Removal happens after the loop so the map is not changed while it is being walked.
        for (UUID uid : done) map.remove(uid);
    }

    /** 清空 invulnerableTime 后造成魔法伤害，返回实际扣血量。 */
    private static float hurtBypassingIFrames(ServerPlayer player, LivingEntity living, float damage) {
        float hpBefore = living.getHealth();
        // Resetting invulnerableTime lets a hit land even inside the target's invulnerability
        // window from an earlier hit.
        living.invulnerableTime = 0;
        living.hurt(player.damageSources().magic(), damage);
        // Example: health 10 and damage 4 leave 6, so 4 is returned; a target at 3 health returns
        // 3. Damage absorbed without lowering health returns 0.
        return Math.max(0f, hpBefore - living.getHealth());
    }

    private static void doTackleDamage(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;

        UUID id = player.getUUID();
        Vec3 look = player.getLookAngle();
        Map<UUID, Float> dmgMap = DASH_DAMAGE.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        Set<UUID> stuck = STUCK_TARGETS.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        boolean hitAny = false;

        // 贴面判定：前移 0.5 格，命中半径 1.75 格
        Vec3 hitCenter = player.position().add(look.x * 0.5d, 0d, look.z * 0.5d);
        // The box is centred half a block ahead of the player's feet, at foot height.
        AABB hitBox = new AABB(hitCenter, hitCenter).inflate(TACKLE_HIT_RANGE);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, hitBox,
                t -> t != player && t.isAlive())) {
            UUID targetId = target.getUUID();
            float accumulated = dmgMap.getOrDefault(targetId, 0f);
            // stuck.add runs first, so a target gets direct damage only on the first tick it is
            // touched in a dash, and it is marked stuck even when capped.
            if (!stuck.add(targetId) || accumulated >= TACKLE_DASH_DAMAGE_CAP) continue;

            // Example: with 22 already dealt, this gives min(4, 24 - 22) = 2.
            float damage = Math.min(TACKLE_DASH_TICK_DAMAGE, TACKLE_DASH_DAMAGE_CAP - accumulated);
            target.push(look.scale(TACKLE_KNOCKBACK));
            player.hurtMarked = true;
            float actual = hurtBypassingIFrames(player, target, damage);
            // A hit that lowered no health still leaves the target stuck, but it adds no damage
            // and no feedback.
            if (actual <= 0f) continue;

            dmgMap.merge(targetId, actual, Float::sum);
            hitAny = true;
            // A target left below a third of its max health gets the explode effect for 40 ticks
            // at amplifier 3.
            if (target.getHealth() < target.getMaxHealth() / 3.0f) {
                target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
            }
        }

        // 累计追踪 + 延迟结算：每次命中叠加，到期自动结算
        Map<UUID, PendingSettle> pending = PENDING_SETTLE.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        long now = level.getGameTime();
        // Each tick queues up to 4 more per live stuck target. Example: after a direct hit of 4,
        // the queue grows 4, 8, 12, 16, 20 over five ticks, then stops because 4 + 20 reaches the
        // cap of 24.
        for (UUID targetId : stuck) {
            // The cast holds because only LivingEntity UUIDs are put into the stuck set; the
            // lookup returns null for unloaded entities.
            LivingEntity target = (LivingEntity) level.getEntity(targetId);
            if (target != null && target.isAlive()) {
                float total = dmgMap.getOrDefault(targetId, 0f);
                float toPay = Math.min(TACKLE_DASH_TICK_DAMAGE,
                    TACKLE_DASH_DAMAGE_CAP - total - (pending.containsKey(targetId) ? pending.get(targetId).amount : 0f));
                if (toPay > 0f) {
                    PendingSettle ps = pending.get(targetId);
                    // dueTick is fixed at the first payment, so later additions settle at the same
                    // time instead of pushing it back.
                    if (ps == null) pending.put(targetId, ps = new PendingSettle(toPay, now + TACKLE_SETTLE_DELAY));
                    else ps.amount += toPay;
                }
            }
            // Every stuck target is carried each tick, whether or not damage was queued for it.
            carryStuck(player, level, targetId, look);
        }
        // Stuck targets near the player are then placed again by the forward-range check.
        carryNearby(level, player, look, stuck);
        // Sound and particles play only when some target actually lost health this tick.
        if (hitAny) {
            level.playSound(null, hitCenter.x, hitCenter.y + 1.0d, hitCenter.z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.3f, 1.1f);
            level.sendParticles(ParticleTypes.EXPLOSION,
                hitCenter.x, hitCenter.y + 1.0d, hitCenter.z, 1, 0d, 0d, 0d, 0d);
        }
    }

    /**
     * A target that can no longer be found is removed from the player's stuck set. Dead targets
     * stay in the set but are not moved.
     */
    private static void carryStuck(ServerPlayer player, ServerLevel level, UUID targetId, Vec3 look) {
        LivingEntity target = (LivingEntity) level.getEntity(targetId);
        if (target == null) {
            STUCK_TARGETS.computeIfPresent(player.getUUID(), (k, v) -> { v.remove(targetId); return v; });
            return;
        }
        if (!target.isAlive()) return;
        carryTarget(player, target, look);
    }

    private static void carryNearby(ServerLevel level, ServerPlayer player, Vec3 look, Set<UUID> stuck) {
        if (stuck.isEmpty()) return;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(TACKLE_CARRY_RANGE), t -> t != player && t.isAlive())) {
            double dx = target.getX() - player.getX();
            double dz = target.getZ() - player.getZ();
            // Projects the offset onto the horizontal look. Example: looking along +X with a
            // target 3 blocks ahead gives 3; a target 2 blocks behind gives -2 and is skipped.
            double forward = dx * look.x + dz * look.z;
            // Only stuck targets from 1 block behind to 8 blocks ahead are moved.
            if (!stuck.contains(target.getUUID()) || forward < -1.0d || forward > TACKLE_CARRY_RANGE) continue;
            carryTarget(player, target, look);
        }
    }

    /**
     * Pins the target 0.8 blocks ahead of the player at the player's height and facing. Failures
     * are only logged at debug level.
     */
    private static void carryTarget(ServerPlayer player, LivingEntity target, Vec3 look) {
        try {
            // Dismounting first lets moveTo place a target that was riding something.
            if (target.isPassenger()) target.stopRiding();
            // Stopping navigation keeps a mob's pathfinding from walking it out of position
            // between ticks.
            if (target instanceof Mob mob) mob.getNavigation().stop();
            target.setDeltaMovement(Vec3.ZERO);
            target.moveTo(player.getX() + look.x * TACKLE_CARRY_AHEAD,
                player.getY(),
                player.getZ() + look.z * TACKLE_CARRY_AHEAD,
                player.getYRot(), player.getXRot());
            target.setYHeadRot(player.getYRot());
            target.setYBodyRot(player.getYRot());
            // Flags the target so its new position and zero velocity are synced to clients.
            target.hurtMarked = true;
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.debug("BladeTackle: carry failed: {}", e.toString());
        }
    }

    /**
     * Drops every map entry for the player, including queued payments that were not yet due, so
     * they are never paid.
     */
    public static void clear(UUID playerId) {
        PENDING_TACKLE.remove(playerId);
        DASHING_TICKS.remove(playerId);
        DASH_DAMAGE.remove(playerId);
        STUCK_TARGETS.remove(playerId);
        PENDING_SETTLE.remove(playerId);
        DASH_ELAPSED.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player.getUUID());
    }

    /**
     * Passing a null player plays the sound at the player's position for everyone nearby, the
     * player included.
     */
    private static void playSound(ServerPlayer player, ResourceLocation soundId) {
        player.level().playSound(null,
            player.getX(), player.getY(), player.getZ(),
            SoundEvent.createVariableRangeEvent(soundId), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private static void sendPlayerAnimation(ServerPlayer player, String animationName) {
        if (player.level() instanceof ServerLevel level) {
            // Sent to every player in the same dimension, the attacker included, keyed by entity
            // id so clients can find whom to animate.
            PacketDistributor.sendToPlayersInDimension(level,
                new PlayerAnimationPacket(player.getId(), animationName));
        }
    }
}
