/*
 * Runs two server-side skills for a player whose equipped belt reads as Ryuki, or as Decade with a
 * Ryuki form: Advent and Final Vent. tryAdvent and tryFinalVent check the form, spend energy and
 * set a cooldown through consumeEnergy, start sound and animation, then record per-player state in
 * static concurrent maps keyed by UUID. onPlayerTick reads those maps each server tick to spawn
 * the pending Advent Dragreder, count down delayed magic hits, and step Final Vent through jump,
 * explosion particles, dash, landing recovery and kick hits. Death and logout call clear so no
 * state outlives the player.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 龙骑 / Decade 龙骑形态技能：
 *
 * <ul>
 *   <li><b>契约降临 Advent</b>：消耗 100 能量并进入 200 ticks 冷却，清除自己已召唤的契约 Dragreder，
 *       播放动画，20 ticks 后召唤新的 {@link DragrederEntity}。</li>
 *   <li><b>终极降临 Final Vent</b>：消耗 150 能量并进入 190 ticks 冷却，自身获得火抗与缓慢，
 *       7.5 格内其它目标获得火抗，并召唤 Dragreder。第 105 tick 起跳，第 140 tick 播放爆炸粒子，
 *       第 141 tick 起沿视线前冲下压，落地 10 ticks 后停止动画。期间 2.5 格内（不含自己与创造模式玩家）
 *       每个目标受到一次骑士踢伤害，11 ticks 后再补 5 点魔法伤害。整个技能持续 170 ticks。</li>
 * </ul>
 */
public final class RyukiSkillService {

    private static final ResourceLocation ADVENT_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");
    private static final ResourceLocation FINAL_VENT_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_vent");

    // 能量消耗与冷却。
    private static final double ADVENT_ENERGY_COST       = 100.0;
    private static final double FINAL_VENT_ENERGY_COST  = 150.0;
    /**
     * Both skills read and write the same ability cooldown through KrcCompat, so while either
     * cooldown runs, consumeEnergy rejects both skills for non-creative players.
     */
    private static final int ADVENT_COOLDOWN_TICKS = 200;
    private static final int FINAL_VENT_COOLDOWN_TICKS = 190;
    // 契约降临延迟：动画播放后再召唤 Dragreder（给动画留时间）。
    private static final int    ADVENT_SPAWN_DELAY       = 20;


    // 终极降临：半径 7.5 内其它目标获得 10 秒火抗。
    private static final double LOCK_RANGE       = 7.5;
    /**
     * Every Final Vent tick constant is compared against elapsed = player.tickCount minus the tick
     * stored in FINAL_ACTIVE, so 105 means 105 ticks after the trigger.
     */
    private static final int    FINAL_VENT_ACTIVE_TICKS = 170;
    private static final int    FINAL_VENT_JUMP_TICK    = 105;
    private static final int    FINAL_VENT_DASH_TICK    = 141;
    /**
     * The explode tick sits one tick before the dash tick, so the particles play at the top of the
     * jump before the player starts diving.
     */
    private static final int    FINAL_VENT_EXPLODE_TICK = 140;
    private static final double FINAL_VENT_JUMP_VELOCITY_Y = 1.75;
    /**
     * The dash speed multiplies only the x and z of the look vector, and the vertical speed is
     * fixed. A look of (0.6, -0.3, 0.8) gives a velocity of (0.96, -0.8, 1.28) on every airborne
     * tick.
     */
    private static final double FINAL_VENT_DASH_SPEED = 1.6;
    private static final double FINAL_VENT_DASH_DOWN = -0.8;
    private static final float  FINAL_VENT_DAMAGE = 5F;
    /**
     * Used with AABB.inflate, so the reach is a box extending 2.5 blocks past each face of the
     * player's bounding box, not a sphere.
     */
    private static final double HIT_RANGE = 2.5;
    /**
     * Counted from the first tick the player is on the ground after the dash. Landing at elapsed
     * 150 gives recovery at 160, before the 170-tick end.
     */
    private static final int LAND_RECOVER_DELAY = 10;

    /** 契约降临待召唤：player → 召唤 Dragreder 时的玩家 tickCount。 */
    private static final Map<UUID, Integer> PENDING_ADVENT = new ConcurrentHashMap<>();

    /** 终极降临 Final Vent：player → 开始 tick（用于计帧推进）。 */
    private static final Map<UUID, Integer> FINAL_ACTIVE = new ConcurrentHashMap<>();
    /**
     * Set.add returns true only once per player, which makes the jump and explosion one-shot even
     * though their checks use >=.
     */
    private static final Set<UUID> FINAL_JUMPED = ConcurrentHashMap.newKeySet();
    /**
     * Marks the dash phase. While present, the player is driven along the look direction and kick
     * hits are checked.
     */
    private static final Set<UUID> FINAL_DASHED = ConcurrentHashMap.newKeySet();
    /**
     * Tick at which the player first touched ground after the dash, kept until the recovery delay
     * has passed.
     */
    private static final Map<UUID, Integer> FINAL_LANDED = new ConcurrentHashMap<>();
    private static final Set<UUID> FINAL_EXPLODED = ConcurrentHashMap.newKeySet();
    /**
     * Per player, the UUIDs of targets already kicked during the current Final Vent.
     */
    private static final Map<UUID, Set<UUID>> FINAL_HIT = new ConcurrentHashMap<>();

    /** 终极降临踢中后延迟补魔法伤害：player → (目标 → 剩余 tick)。 */
    private static final Map<UUID, Map<UUID, Integer>> PENDING_KRC_HITS = new ConcurrentHashMap<>();
    /**
     * The entry is queued after processPendingKrcHits has run for that tick, and the countdown
     * decrements before it tests, so a kick at tick T deals its magic damage at tick T+11.
     */
    private static final int KRC_HIT_DELAY = 11;

    private RyukiSkillService() { }

    /* ============================================ *
     * 技能入口 *
     * ============================================ */

    /**
     * 尝试触发契约降临：扣除能量并进入 200 ticks 冷却，20 ticks 后召唤 Dragreder。
     *
     * @return 是否由本技能处理（false 表示不在龙骑形态）
     */
    public static boolean tryAdvent(ServerPlayer player) {
        // The form check comes first, so a player in another form loses no energy and the caller
        // may hand the request elsewhere.
        if (!isDecadeRyukiForm(player)) return false;
        UUID uuid = player.getUUID();
        // A cooldown or energy rejection still returns true, so the request counts as handled by
        // this skill.
        if (!consumeEnergy(player, ADVENT_ENERGY_COST, ADVENT_COOLDOWN_TICKS, "advent")) return true;

        // Removes this player's earlier Advent Dragreders before the next one is scheduled.
        clearAdventDragreders(player);
        playSound(player, ADVENT_SOUND);
        sendPlayerAnimation(player, "ryuki_vent");

        // The spawn tick is based on the player's own tickCount, the same counter onPlayerTick
        // compares against.
        PENDING_ADVENT.put(uuid, player.tickCount + ADVENT_SPAWN_DELAY);
        GenericHenshinMod.LOGGER.info(
                "RyukiSkill: {} 契约降临触发（-{} 能量，冷却 {}t），{}t 后召唤 Dragreder",
                player.getName().getString(), (int) ADVENT_ENERGY_COST, ADVENT_COOLDOWN_TICKS,
                ADVENT_SPAWN_DELAY);
        return true;
    }

    /**
     * 尝试触发终极降临：扣除能量并进入 190 ticks 冷却。
     * 第 105 tick 跳起，第 140 tick 爆炸粒子，第 141 tick 前冲，共持续 170 ticks。
     *
     * @return 是否由本技能处理（false 表示不在龙骑形态或终极降临已在进行）
     */
    public static boolean tryFinalVent(ServerPlayer player) {
        if (!isDecadeRyukiForm(player)) return false;
        UUID uuid = player.getUUID();
        // A press while Final Vent runs returns false before consumeEnergy, so it costs no energy
        // and starts no cooldown.
        if (FINAL_ACTIVE.containsKey(uuid)) return false;
        if (!consumeEnergy(player, FINAL_VENT_ENERGY_COST, FINAL_VENT_COOLDOWN_TICKS, "finalvent")) return true;

        playSound(player, FINAL_VENT_SOUND);

        // 全身火抗 + 缓慢，第 1 tick 到跳起前立即生效。
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 105, 245, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 105, 245, false, false));

        sendPlayerAnimation(player, "ryuki_final_vent");

        // Outside a ServerLevel, no targets get fire resistance and no Dragreder spawns, but the
        // timeline below still runs.
        if (player.level() instanceof ServerLevel sl) {
            markTargetsFireResistant(sl, player);
            // 召唤终极降临用的 Dragreder。
            spawnDragreder(sl, player, ContractMonsterEntity.MODE_FINAL_VENT);
        }

        // Stored last, and onPlayerTick measures every later phase from this tick.
        FINAL_ACTIVE.put(uuid, player.tickCount);
        GenericHenshinMod.LOGGER.info(
                "RyukiSkill: {} 终极降临触发（-{} 能量，冷却 {}t），{}t 后跳起，激活 {}t",
                player.getName().getString(), (int) FINAL_VENT_ENERGY_COST, FINAL_VENT_COOLDOWN_TICKS,
                FINAL_VENT_JUMP_TICK, FINAL_VENT_ACTIVE_TICKS);
        return true;
    }

    /** 清理所有进行中的 Ryuki 技能（死亡/登出时调）。 */
    public static void clear(UUID uuid) {
        // Unlike endFinalVent, this also drops the queued magic hits, so none land after death or
        // logout.
        endFinalVent(uuid);
        PENDING_KRC_HITS.remove(uuid);
    }

    /** Drops the skill's state but the queued magic hits, which still land after it ends. */
    private static void endFinalVent(UUID uuid) {
        // Ending Final Vent also cancels any Advent spawn still pending for the same player.
        PENDING_ADVENT.remove(uuid);
        FINAL_ACTIVE.remove(uuid);
        FINAL_JUMPED.remove(uuid);
        FINAL_DASHED.remove(uuid);
        FINAL_LANDED.remove(uuid);
        FINAL_EXPLODED.remove(uuid);
        FINAL_HIT.remove(uuid);
    }

    /* ============================================ *
     * 事件监听 *
     * ============================================ */

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player ticks are ignored, and all skill state lives on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();

        // ---- 契约降临：到点召唤 Dragreder ----
        Integer spawnAt = PENDING_ADVENT.get(uuid);
        // Using >= rather than == still spawns if the exact tick was skipped.
        if (spawnAt != null && player.tickCount >= spawnAt) {
            // Removed before spawning so the Dragreder appears only once. If the level is not a
            // ServerLevel, the entry is dropped with no spawn.
            PENDING_ADVENT.remove(uuid);
            if (player.level() instanceof ServerLevel sl) {
                spawnDragreder(sl, player, ContractMonsterEntity.MODE_ADVENT);
                sl.sendParticles(ParticleTypes.GLOW,
                        player.getX(), player.getY() + 1.0, player.getZ(),
                        30, 0.5, 0.6, 0.5, 0.05);
                GenericHenshinMod.LOGGER.info(
                        "RyukiSkill: {} 契约降临 Dragreder 已召唤（50t 后消失）",
                        player.getName().getString());
            }
        }

        // ---- 终极降临：计帧推进 ----
        Integer finalStart = FINAL_ACTIVE.get(uuid);
        // Runs before the active check so delayed magic hits keep ticking on every player tick,
        // also after the Final Vent has ended.
        processPendingKrcHits(player);
        if (finalStart != null) {
            // With FINAL_ACTIVE holding the trigger tick, elapsed starts at 1 on the first tick
            // after the trigger, when onPlayerTick runs after tryFinalVent.
            int elapsed = player.tickCount - finalStart;
            // At 170 ticks all per-player state is cleared, the hit set included. Delayed magic
            // hits still waiting are kept, so they land.
            if (elapsed >= FINAL_VENT_ACTIVE_TICKS) {
                endFinalVent(uuid);
                // Returning here skips the remaining steps on the tick the skill ends.
                return;
            }

            // 单次起跳；之后前倾下压。
            if (elapsed >= FINAL_VENT_JUMP_TICK && FINAL_JUMPED.add(uuid)) {
                // Sets an absolute velocity, which wipes any horizontal motion. hurtMarked makes
                // the server send the new motion to the client.
                player.setDeltaMovement(0, FINAL_VENT_JUMP_VELOCITY_Y, 0);
                player.hurtMarked = true;
                GenericHenshinMod.LOGGER.info(
                        "RyukiSkill: {} 终极降临起跳（垂直 {}）",
                        player.getName().getString(), FINAL_VENT_JUMP_VELOCITY_Y);
            }

            // Only on the dash tick itself: the flag is dropped once the player has recovered
            // from the landing, and the dash must not start again.
            if (elapsed == FINAL_VENT_DASH_TICK && FINAL_DASHED.add(uuid)) {
            	GenericHenshinMod.LOGGER.info(
                        "RyukiSkill: {} 终极降临前倾完成，开始帝骑式冲刺（前冲 {} 下压 {}）",
                        player.getName().getString(), FINAL_VENT_DASH_SPEED, FINAL_VENT_DASH_DOWN);
            }
            
            // Reapplied on every airborne tick after the dash starts, so gravity and drag never
            // build up and the dive keeps a fixed speed and slope.
            if (FINAL_DASHED.contains(uuid) && !player.onGround()) {
            	Vec3 look = player.getLookAngle();
            	player.setDeltaMovement(look.x * FINAL_VENT_DASH_SPEED,
            			FINAL_VENT_DASH_DOWN,
            			look.z * FINAL_VENT_DASH_SPEED);
            	player.hurtMarked = true;
            }

            // Only the first ground contact after the dash is recorded, because later ticks find
            // FINAL_LANDED already set.
            if (FINAL_DASHED.contains(uuid) && player.onGround() && !FINAL_LANDED.containsKey(uuid)) {
                FINAL_LANDED.put(uuid, player.tickCount);
            }

            Integer landedAt = FINAL_LANDED.get(uuid);
            // Clearing FINAL_DASHED here ends both the dive and the hit checks, and the
            // stop-animation packet goes out once.
            if (landedAt != null && player.tickCount >= landedAt + LAND_RECOVER_DELAY) {
                FINAL_LANDED.remove(uuid);
                FINAL_DASHED.remove(uuid);
                stopPlayerAnimation(player);
            }

            // FINAL_EXPLODED.add keeps the particles to a single burst, at the player's position
            // at that moment.
            if (elapsed >= FINAL_VENT_EXPLODE_TICK && FINAL_EXPLODED.add(uuid)) {
                if (player.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY(), player.getZ(), 5, 0.1D, 0.1D, 0.1D, 0.1);
                    sl.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY(), player.getZ(), 75, 0.2D, 0.2D, 0.2D, 0.1);
                    GenericHenshinMod.LOGGER.info("RyukiSkill: {} 终极降临命中演出（爆炸粒子）", player.getName().getString());
                }
            }

            // ---- 终极降临：命中判定 ----
            if (FINAL_DASHED.contains(uuid) && player.level() instanceof ServerLevel sl) {
                // The hit set is created lazily on the first dash tick and dropped by
                // endFinalVent.
                var hitSet = FINAL_HIT.computeIfAbsent(uuid,
                        id -> ConcurrentHashMap.<UUID>newKeySet());
                // Creative-mode players are filtered out here, so they are never kicked or queued
                // for magic damage.
                List<LivingEntity> nearby = sl.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(HIT_RANGE),
                        e -> e != player && e.isAlive()
                                && !(e instanceof Player p && p.isCreative()));
                for (LivingEntity target : nearby) {
                    // Each target is hit at most once per Final Vent, because add returns false
                    // for a repeat. Hit checks run from the dash until the landing recovery, not
                    // before the jump.
                    if (!hitSet.add(target.getUUID())) continue;
                    
                    // 踢中伤害：(5 + 下落距离 + 力量加成) × 体型 × (1~2 随机倍率)。
                    float baseDmg = FINAL_VENT_DAMAGE + player.fallDistance;
                    // 力量效果每级 +3。
                    if (player.hasEffect(MobEffects.DAMAGE_BOOST)) {
                        // getEffect cannot be null here because hasEffect was just checked.
                        int amp = player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier();
                        baseDmg += 3F * (amp + 1);
                    }
                    var scaleAttr = player.getAttribute(Attributes.SCALE);
                    // The scale is applied only when the attribute exists and is positive, so a
                    // zero or missing scale leaves the damage unchanged.
                    if (scaleAttr != null && scaleAttr.getValue() > 0) {
                        baseDmg *= (float) scaleAttr.getValue();
                    }
                    float riderKickDmg = baseDmg * (1F + player.getRandom().nextFloat());
                    // Fall distance is reset after the first target, so later targets in the same
                    // or later ticks get no fall bonus.
                    player.resetFallDistance();
                    Vec3 look = player.getLookAngle();
                    // The push uses the full look vector, including its vertical part, at 1.5
                    // times its length.
                    target.push(look.scale(1.5D));
                    player.hurtMarked = true;
                    // lookupOrThrow and getOrThrow throw if the damage type registry or the rider
                    // kick entry is missing. The player is the direct entity, the causing entity
                    // and the source position.
                    DamageSource source = new DamageSource(
                            player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                                    .getOrThrow(RiderDamageTypes.RIDER_KICK), player, player, player.position());
                    
                    target.hurt(source, riderKickDmg);
                    // Health is read after the hit, so a target left below a third of its maximum
                    // health gets the EXPLODE effect for 40 ticks at amplifier 3.
                    if (target.getHealth() < target.getMaxHealth() / 3F) {
                        target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
                    }
                    // 零威力爆炸，不破坏方块
                    sl.explode(null, target.getX(), target.getY(), target.getZ(), 0F, Level.ExplosionInteraction.NONE);
                    // 爆炸粒子 + 龙火球爆炸音效
                    sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                            target.getX(), target.getY(), target.getZ(),
                            30, 0.2, 0.3, 0.2, 1.0);
                    sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                            SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1f, 1f);
                    // 延迟 11 tick 补魔法伤害
                    PENDING_KRC_HITS.computeIfAbsent(uuid, id -> new ConcurrentHashMap<>())
                            .put(target.getUUID(), KRC_HIT_DELAY);
                    
                    GenericHenshinMod.LOGGER.info(
                            "RyukiSkill: {} 终极降临踢中 {} -> KRC 骑士踢伤害 {}(随机1~2倍)，{}t 后补 {} 点魔法伤害",
                            player.getName().getString(), target.getName().getString(),
                            riderKickDmg, KRC_HIT_DELAY, FINAL_VENT_DAMAGE);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // LivingDeathEvent fires for every living entity, so the pattern match limits clearing to
        // server players.
        if (event.getEntity() instanceof ServerPlayer p) clear(p.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) clear(p.getUUID());
    }

    /* ============================================ *
     * 内部工具 *
     * ============================================ */

    /** 当前是否处于龙骑或 Decade 龙骑形态。 */
    private static boolean isDecadeRyukiForm(ServerPlayer player) {
        try {
            // An uninitialised compatibility layer makes the player count as not in the form.
            if (!KrcCompat.ensureInit()) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            // The belt is read from the feet slot, and only an item KrcCompat recognises as a belt
            // passes.
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String name = KrcCompat.getRiderName(belt.getItem());
            if (name == null) return false;
            String lower = name.toLowerCase();
            // 骑士名含 ryuki 直接视为龙骑；Decade 需当前形态 ID 含 ryuki。
            if (lower.contains("ryuki")) return true;
            if (!lower.contains("decade")) return false;
            // An empty form ID from currentFormId never contains "ryuki", so it fails this check
            // just as null does.
            String formId = currentFormId(player, belt);
            return formId != null && formId.toLowerCase().contains("ryuki");
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("RyukiSkill: form check failed: {}", t.toString());
            return false;
        }
    }

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        // Called outside both try blocks, so an exception here reaches the catch in
        // isDecadeRyukiForm, the only caller.
        List<String> baseFormIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        try {
            // Scans slots 0 to 5 and returns the first non-empty ID that is not a base form. If
            // all six are base forms or empty, the stored last form is tried next.
            for (int i = 0; i < 6; i++) {
                String id = KrcCompat.getFormItemId(belt, i);
                if (id == null || id.isEmpty() || baseFormIds.contains(id)) continue;
                return id;
            }
        } catch (Throwable ignored) { }
        try {
            String serial = KrcCompat.ensureBeltSerial(belt);
            String stored = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (stored != null && !stored.isEmpty()) return stored;
            List<String> picks = KrcCompat.getBeltBaseFormIds(belt.getItem());
            // Last resort: the first base form of the belt, or an empty string when the belt lists
            // none.
            return picks.isEmpty() ? "" : picks.get(0);
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Counts down every queued magic hit for this player by one tick and deals the damage when a
     * count reaches zero.
     */
    private static void processPendingKrcHits(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Map<UUID, Integer> map = PENDING_KRC_HITS.get(uuid);
        if (map == null || map.isEmpty()) return;
        // Outside a ServerLevel, nothing is decremented, so the hits wait until the player is back
        // in one.
        if (!(player.level() instanceof ServerLevel sl)) return;
        Iterator<Map.Entry<UUID, Integer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            int remaining = entry.getValue() - 1;
            if (remaining <= 0) {
                // The entry is removed before the target lookup, so a target that has despawned or
                // died is dropped without damage.
                it.remove();
                // Looked up by UUID in the player's current level only, so a target in another
                // dimension is not found.
                Entity ent = sl.getEntity(entry.getKey());
                if (ent instanceof LivingEntity le && le.isAlive()) {
                    // 补魔法伤害
                    float magicDmg = FINAL_VENT_DAMAGE;
                    le.hurt(player.damageSources().magic(), magicDmg);
                    GenericHenshinMod.LOGGER.info(
                            "RyukiSkill: {} 终极降临补魔法伤害 {} -> {} 点魔法伤害",
                            player.getName().getString(), le.getName().getString(), magicDmg);
                }
            } else {
                entry.setValue(remaining);
            }
        }
    }

    /** 创造模式直接通过；否则检查冷却，由 AbilityMeter 扣能量并设置冷却。 */
    private static boolean consumeEnergy(ServerPlayer player, double cost, int cooldownTicks,
                                         String actionKey) {
        // Creative players skip both the cooldown check and the energy cost, and no cooldown is
        // set for them.
        if (player.isCreative()) {
            return true;
        }
        // The cooldown is checked before any energy is taken. A rejection for cooldown shows the
        // player no message and is only logged.
        if (KrcCompat.getAbilityCooldown(player) > 0) {
            GenericHenshinMod.LOGGER.info(
                    "RyukiSkill: [energy] {} REJECT cooldown={} for {}",
                    actionKey, KrcCompat.getAbilityCooldown(player), player.getName().getString());
            return false;
        }
        // On too little energy, the translated message appears on the action bar and no cooldown
        // starts.
        if (!AbilityMeterService.consume(player, cost, "RyukiSkill", actionKey)) {
            player.displayClientMessage(
                    Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return false;
        }
        // The cooldown is set only after energy was spent successfully.
        KrcCompat.setAbilityCooldown(player, cooldownTicks);
        return true;
    }

    private static void markTargetsFireResistant(ServerLevel sl, ServerPlayer player) {
        // Inflated by 7.5 on every side, so the area is a box, not a circle.
        AABB box = player.getBoundingBox().inflate(LOCK_RANGE);
        for (LivingEntity target : sl.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive())) {
            // Reaches every living entity in the box, players and hostile mobs alike, for 200
            // ticks.
            target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 245, false, false));
        }
    }

    /** 在 player 脚下生成一只 Dragreder（kind=0 契约降临，1 终极降临）。 */
    private static void spawnDragreder(ServerLevel sl, ServerPlayer player, int kind) {
        DragrederEntity dragon = new DragrederEntity(GenericHenshinMod.DRAGREDER.get(), sl);
        // The owner UUID set here is what clearAdventDragreders matches against, and kind selects
        // Advent or Final Vent behaviour.
        dragon.setup(player.getUUID(), kind);
        dragon.moveTo(player.getX(), player.getY(), player.getZ(),
                sl.getRandom().nextFloat() * 360F, 0F);
        sl.addFreshEntity(dragon);
    }

    private static void clearAdventDragreders(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        // Only living Advent-mode Dragreders owned by this player within 64 blocks are removed, so
        // a Final Vent Dragreder is left alone.
        for (DragrederEntity dragon : sl.getEntitiesOfClass(DragrederEntity.class, player.getBoundingBox().inflate(64.0),
                e -> e.isAlive() && e.isAdvent() && player.getUUID().equals(e.getOwnerUUID()))) {
            dragon.discard();
        }
    }

    private static void playSound(ServerPlayer player, ResourceLocation soundId) {
        // Passing null as the player makes the sound play for everyone nearby, the caster
        // included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(soundId), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** 向同维度所有玩家广播玩家动画包。 */
    private static void sendPlayerAnimation(ServerPlayer player, String animationName) {
        if (player.level() instanceof ServerLevel sl) {
            // Sent to every player in the dimension, not only those near the caster.
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animationName));
        }
    }

    /** 向同维度所有玩家广播停止玩家动画包。 */
    private static void stopPlayerAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
