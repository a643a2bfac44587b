package com.example.generichenshin.amazon;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.AmazonKickLockPayload;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;
import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Amazon skills, driven server-side.
 *
 * <p>技能一 jn1 (21 tick animation, 12 tick dash, 100 energy): for the first
 * 12 ticks the player's velocity is replaced by a forward dash; targets hit are
 * damaged and carried in front of the player.
 *
 * <p>技能二 jn2 (150 energy): a ground-started kick. The player is launched
 * upward, then dashes forward from tick 23, damaging everything in a downward
 * reaching box. The kick ends on ground contact (after tick 17) or after a
 * safety timeout.
 */
public final class AmazonSkillService {
    private AmazonSkillService() {}

    /** Animation IDs sent to clients. */
    private static final String ANIM_JN1 = "amazon_jn1";
    private static final String ANIM_JN2 = "amazon_jn2";

    // ---------- energy / cooldown ---------------
    private static final double PUNCH_ENERGY = 100.0;
    private static final double KICK_ENERGY  = 150.0;
    /** 5 seconds cooldown for both skills. */
    private static final int COOLDOWN_TICKS = 100;
    // ---------- 技能一 jn1 (冲刺) ---------------
    private static final int ANIM_TOTAL_TICKS = 21;  // animation length
    private static final int PUNCH_DASH_TICKS = 12;  // ticks of velocity replacement
    private static final double PUNCH_DASH_SPEED = 1.5;
    /** Vertical part of the dash: 30% of the look Y. */
    private static final double PUNCH_DASH_Y = 0.3;
    private static final float PUNCH_HIT_MIN = 15.0F;
    private static final float PUNCH_HIT_MAX = 25.0F;

    private static final double HIT_FORWARD = 0.5;  // hitbox anchor, blocks ahead of the player
    private static final double HIT_RANGE = 1.75;  // hitbox half-width
    private static final double HIT_KNOCKBACK = 1.5;
    private static final double CARRY_AHEAD = 0.8;  // carried targets are held this far ahead
    private static final double CARRY_RANGE = 8.0;
    private static final Random RANDOM = new Random();

    // ---------- 技能二 jn2 parameters ---------------
    private static final int KICK_JUMP_TICK = 2;  // upward launch
    private static final double KICK_JUMP_VELOCITY = 1.261;
    private static final int KICK_DASH_START_TICK = 23;  // forward dash starts
    private static final double KICK_DASH_SPEED = 4.25;
    private static final int KICK_GROUND_END_TICK = 17;  // after this tick, ground contact ends the kick
    private static final double KICK_DOWN_REACH = 3.0;  // hitbox reach below the player
    private static final float KICK_HIT_MIN = 25.0F;
    private static final float KICK_HIT_MAX = 45.0F;
    private static final int KICK_TIMEOUT = 180;  // safety cap (9s)

    /** Height of the GUST burst above the player at the kick's jump start. */
    private static final double GUST_JUMP_Y_OFFSET = 1.0;
    /** Three Y-scales for the layered GUST trail. */
    private static final float[] GUST_Y_SCALES = {0.33f, 0.66f, 1.0f};

    // ---------- blood FX -----------
    private static final Vector3f BLOOD_RED = new Vector3f(1.0f, 0.06f, 0.06f);
    /** Bleed duration and interval between batches, in ticks. */
    private static final int BLOOD_TICKS = 40;
    private static final int BLOOD_INTERVAL = 4;
    private static final int BLOOD_DUST_PER_BATCH = 24;
    private static final int BLOOD_DAMAGE_PER_BATCH = 4;

    private static final Map<UUID, PunchState> ACTIVE_PUNCH = new ConcurrentHashMap<>();
    private static final Map<UUID, KickState> ACTIVE_KICK = new ConcurrentHashMap<>();
    /**
     * Bleeding marks: mob UUID → {mark game time, last burst game time}.
     */
    private static final Map<UUID, long[]> BLOOD_MARKERS = new ConcurrentHashMap<>();

    /** @return true if we consumed the trigger (player is in Amazon form). */
    public static boolean tryPunch(ServerPlayer player) {
        if (!isAmazonForm(player)) {
            return false;
        }
        UUID uuid = player.getUUID();
        // The cooldown is checked before energy, so a trigger during cooldown costs nothing. It
        // returns true so the trigger is still consumed.
        if (com.example.generichenshin.compat.KrcCompat.getAbilityCooldown(player) > 0) {
            // server-authoritative cooldown
            return true;
        }
        if (!player.isCreative()
                && !AbilityMeterService.consume(player, PUNCH_ENERGY, "AmazonSkill", "jn1")) {
            player.displayClientMessage(Component.translatable(
                    "message.generic_henshin.energy_insufficient"), true);
            return true;
        }
        // The cooldown is set only after energy is paid, or in creative mode, where energy is
        // skipped but the cooldown still applies. Both skills share this one cooldown, so a punch
        // blocks a kick and the reverse.
        com.example.generichenshin.compat.KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
        // play the jn1 animation for every client in the dimension
        sendPlayerAnimation(player, ANIM_JN1);
        ACTIVE_PUNCH.put(uuid, new PunchState());
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug(
                    "AmazonSkill: {} 技能一 jn1 触发（-{} 能量，冷却 {}t，剑式冲刺 {}t）",
                    player.getName().getString(), PUNCH_ENERGY,
                    COOLDOWN_TICKS, PUNCH_DASH_TICKS);
        }
        return true;
    }

    /**
     * @return true if we consumed the trigger (player is in Amazon form).
     *         When not standing on the ground the trigger is swallowed
     *         without starting the kick.
     */
    public static boolean tryKick(ServerPlayer player) {
        if (!isAmazonForm(player)) {
            return false;
        }
        // This check comes before the cooldown and energy, so an airborne trigger costs no energy
        // and starts no cooldown.
        if (!player.onGround() || player.isInWater() || player.isFallFlying()) {
            // Swallow the trigger (return true) without starting the kick.
            return true;
        }
        UUID uuid = player.getUUID();
        if (com.example.generichenshin.compat.KrcCompat.getAbilityCooldown(player) > 0) {
            return true;
        }
        if (!player.isCreative()
                && !AbilityMeterService.consume(player, KICK_ENERGY, "AmazonSkill", "jn2")) {
            player.displayClientMessage(Component.translatable(
                    "message.generic_henshin.energy_insufficient"), true);
            return true;
        }
        com.example.generichenshin.compat.KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
        sendPlayerAnimation(player, ANIM_JN2);
        ACTIVE_KICK.put(uuid, new KickState());
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug(
                    "AmazonSkill: {} 技能二 jn2 触发（-{} 能量，冷却 {}t，夜骑踢）",
                    player.getName().getString(), KICK_ENERGY, COOLDOWN_TICKS);
        }
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID uuid = player.getUUID();
        // This runs before the active-skill check, so bleeds keep running after both skills have
        // ended.
        tickBloodMarkers(player);
        boolean hasPunch = ACTIVE_PUNCH.containsKey(uuid);
        boolean hasKick = ACTIVE_KICK.containsKey(uuid);
        if (!hasPunch && !hasKick) {
            return;
        }
        // Besides the skill state, clear() also drops a bleed mark keyed on this player. The lock
        // release is sent even when only a punch was active.
        if (!KrcCompat.isTransformed(player) || !isAmazonForm(player)) {
            // Player left Amazon form mid-skill: drop the state,
            // release the client input lock and stop the animation.
            clear(uuid);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }
        tickPunch(player, uuid);
        tickKick(player, uuid);
    }

    private static void tickPunch(ServerPlayer player, UUID uuid) {
        PunchState state = ACTIVE_PUNCH.get(uuid);
        if (state == null) {
            return;
        }
        state.tick++;
        int tick = state.tick;
        // Ticks 1 to 12 dash and hit. Ticks 13 to 21 only play the trail. The punch state ends at
        // tick 21.
        if (tick <= PUNCH_DASH_TICKS) {
            // velocity is replaced (not added to), regardless of input
            Vec3 look = player.getLookAngle();
            // Looking straight down gives a vertical speed of -0.3, and looking up gives +0.3.
            player.setDeltaMovement(look.x * PUNCH_DASH_SPEED,  // 1.5
                    look.y * PUNCH_DASH_Y,
                    look.z * PUNCH_DASH_SPEED);
            // Setting hurtMarked makes the server send the new velocity to the client. Without it,
            // the client would keep its own motion.
            player.hurtMarked = true;
            doPunchDamage(player, state);
        }
        // trailing GUST particles
        spawnGustTrail(player);
        if (tick >= ANIM_TOTAL_TICKS) {
            ACTIVE_PUNCH.remove(uuid);
            stopPlayerAnimation(player);
        }
    }

    private static void tickKick(ServerPlayer player, UUID uuid) {
        KickState state = ACTIVE_KICK.get(uuid);
        if (state == null) {
            return;
        }
        state.tick++;
        int tick = state.tick;
        // The timeout runs before the ground check, so a player who never lands is still released
        // at tick 180. This is also the only end when the dash carries them off an edge.
        if (tick >= KICK_TIMEOUT) {
            ACTIVE_KICK.remove(uuid);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }
        // The kick ends early on ground contact, with reduced fall distance.
        if (tick > KICK_GROUND_END_TICK && player.onGround()) {
            // The fall distance is reduced by 10% when the kick ends on landing.
            player.fallDistance *= 0.9F;
            ACTIVE_KICK.remove(uuid);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }
        // Jump phase: single upward launch, horizontal momentum kept.
        // Only launches while on the ground.
        if (tick == KICK_JUMP_TICK && player.onGround()) {
            Vec3 vel = player.getDeltaMovement();
            player.setDeltaMovement(
                    new Vec3(vel.x, KICK_JUMP_VELOCITY, vel.z));
            player.hurtMarked = true;
            // gust burst above the head at jump start (particle-only)
            if (player.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.GUST,
                        player.getX(),
                        player.getY() + GUST_JUMP_Y_OFFSET,
                        player.getZ(), 1, 0, 0, 0, 0);
            }
        }
        // Dash phase: overrides the velocity, does not add to it.
        if (tick == KICK_DASH_START_TICK) {
            // Zero momentum, then override with the dash vector. A look Y
            // below 0.5 is replaced by a slight rise.
            player.setDeltaMovement(0, 0, 0);
            double ly = player.getLookAngle().y;
            // The vertical part is ly × 0.04 × 19.4 = ly × 0.776. A look Y below 0.5 becomes 0.05,
            // giving a 0.0388 rise, so the dash never dives. A look Y of 0.5 gives 0.388, and
            // straight up gives 0.776.
            if (ly < 0.5) {
                ly = 0.05;
            }
            Vec3 look = player.getLookAngle();
            // 0.21907216494845363 × 20 × 0.97 = 4.25, so each horizontal look component is scaled
            // by KICK_DASH_SPEED. Looking level gives about 4.25 blocks per tick, and looking up
            // or down shrinks it.
            double horizontalScale = 0.21907216494845363;
            player.setDeltaMovement(new Vec3(
                    look.x * horizontalScale,
                    ly * 0.04,
                    look.z * horizontalScale)
                            .scale(20.0)
                            .scale(0.97));
            player.hurtMarked = true;
            // client input lock on during the dash
            sendKickLock(player, true);
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug(
                        "AmazonSkill: {} 骑士踢前冲开始（tick {}）→ 输入锁定 ON",
                        player.getName().getString(), tick);
            }
        }
        // From tick 23 until the kick ends, every target in the box is hit again each tick. Unlike
        // the punch, nothing records who was already hit.
        if (tick >= KICK_DASH_START_TICK) {
            spawnGustTrail(player);
            doKickDamage(player);
        }
    }

    /**
     * Trailing GUST particles: one per Y-scale, at a random height offset
     * around the player's feet.
     */
    private static void spawnGustTrail(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        for (float yOff : GUST_Y_SCALES) {
            double y = serverLevel.random.nextFloat() * yOff
                    * serverLevel.random.nextInt(-1, 2);
            serverLevel.sendParticles(ParticleTypes.GUST,
                    player.getX(), player.getY() + y, player.getZ(),
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * Per-tick bleeding flow for every marked mob: a fresh dust + damage-indicator batch every
     * {@link #BLOOD_INTERVAL} ticks until {@link #BLOOD_TICKS} elapses (may outlive
     * the player's activation). Expired/dead marks are dropped.
     */
    private static void tickBloodMarkers(ServerPlayer player) {
        if (BLOOD_MARKERS.isEmpty()) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        // The map is concurrent, so it.remove() is supported, and hits that add marks during this
        // loop do not throw.
        java.util.Iterator<Map.Entry<UUID, long[]>> it =
                BLOOD_MARKERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, long[]> entry = it.next();
            long[] times = entry.getValue();
            // Marks expire 40 ticks after the hit, whether or not a batch was spawned on that
            // tick.
            if (now - times[0] >= BLOOD_TICKS) {
                it.remove();
                continue;
            }
            Entity e = level.getEntity(entry.getKey());
            // A mark whose entity is not in this player's level is left for a player in that
            // level; a dead one is dropped.
            if (!(e instanceof LivingEntity living)) continue;
            if (!living.isAlive()) {
                it.remove();
                continue;
            }
            // times[1] starts equal to the mark time, so the first batch comes 4 ticks after the
            // hit. Batches follow at +4, +8 … +36, which makes 9 in all, and the mark is dropped
            // at +40. Comparing game time means several players ticking in the same game tick
            // still produce only one batch.
            if (now - times[1] >= BLOOD_INTERVAL) {
                times[1] = now;
                spawnBlood(level, living);
            }
        }
    }

    private static void doPunchDamage(ServerPlayer player, PunchState state) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // hitbox anchored slightly ahead of the player
        Vec3 look = player.getLookAngle();
        Vec3 anchor = player.position().add(look.x * HIT_FORWARD, 0.0,
                look.z * HIT_FORWARD);
        // The 3.5-block cube is centered on the anchor at foot height, so it reaches 1.75 blocks
        // below and above the feet.
        List<LivingEntity> hits = serverLevel.getEntitiesOfClass(LivingEntity.class,
                new AABB(anchor, anchor).inflate(HIT_RANGE),
                e -> e != player && e.isAlive());
        boolean anyImpact = false;
        for (LivingEntity target : hits) {
            UUID id = target.getUUID();
            // add() returns false for a target already hit this cast. That target takes no further
            // damage but is still carried by the loop below.
            if (!state.stuck.add(id)) {
                continue;
            }
            float amount = PUNCH_HIT_MIN
                    + RANDOM.nextFloat() * (PUNCH_HIT_MAX - PUNCH_HIT_MIN);
            target.push(look.scale(HIT_KNOCKBACK));
            player.hurtMarked = true;
            target.hurt(player.damageSources().magic(), amount);
            anyImpact = true;
            // bleeding start + poison, only on a fresh mark
            if (markBlood(serverLevel, target)) {
                applyPoison(target);
            }
            // below 1/3 health: EXPLODE, with the player as caster
            if (target.getHealth() < target.getMaxHealth() / 3.0F) {
                ExplodeCasterRegistry.put(target.getUUID(), player.getUUID());
                // EXPLODE lasts 40 ticks at amplifier 3.
                target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
            }
            carryTarget(player, target, look);
        }
        // keep every stuck entity carried forward with the dash
        if (!state.stuck.isEmpty()) {
            List<LivingEntity> nearby = serverLevel.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(CARRY_RANGE),
                    e -> e != player && e.isAlive());
            for (LivingEntity e : nearby) {
                double dx = e.getX() - player.getX();
                double dz = e.getZ() - player.getZ();
                double along = dx * look.x + dz * look.z;
                // Only targets hit earlier in this cast are carried. They must lie from 1 block
                // behind to CARRY_RANGE ahead along the look direction.
                if (state.stuck.contains(e.getUUID())
                        && along >= -1.0 && along <= CARRY_RANGE) {
                    carryTarget(player, e, look);
                }
            }
        }
        if (anyImpact) {
            // vanilla explosion sound + particle only
            serverLevel.playSound(null, anchor.x, anchor.y + 1.0, anchor.z,
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.3f, 1.1f);
            serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                    anchor.x, anchor.y + 1.0, anchor.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Hold a stuck target in front of the player: dismount it, stop mob
     * navigation, zero its velocity and move it ahead of the player facing
     * the player's direction.
     */
    private static void carryTarget(ServerPlayer player, LivingEntity target, Vec3 look) {
        // Any failure only skips this target for this tick. The dash and the other targets go on.
        try {
            if (target.isPassenger()) {
                target.stopRiding();
            }
            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            // The velocity is zeroed every tick the target is carried, so it stays where moveTo
            // puts it instead of drifting or falling.
            target.setDeltaMovement(Vec3.ZERO);
            double cx = player.getX() + look.x * CARRY_AHEAD;
            double cy = player.getY();
            double cz = player.getZ() + look.z * CARRY_AHEAD;
            // The target is placed at the player's feet height, 0.8 blocks ahead, and faces the
            // way the player faces.
            target.moveTo(cx, cy, cz, player.getYRot(), player.getXRot());
            target.setYHeadRot(player.getYRot());
            target.setYBodyRot(player.getYRot());
            target.hurtMarked = true;
        } catch (Throwable t) {
            // best-effort per tick; log to debug only
            com.example.generichenshin.GenericHenshinMod.LOGGER.debug(
                    "AmazonSkill: carry failed: {}", t.toString());
        }
    }

    private static void doKickDamage(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Hitbox anchored ahead of the player, reaching KICK_DOWN_REACH below
        // and HIT_RANGE above and sideways.
        Vec3 look = player.getLookAngle();
        Vec3 anchor = player.position().add(look.x * HIT_FORWARD, 0.0,
                look.z * HIT_FORWARD);
        double r = HIT_RANGE;
        // Wide as the punch box, but it reaches 3 blocks below and 1.75 above the anchor, so it
        // hits targets under a player still in the air.
        AABB strikeBox = new AABB(
                anchor.x - r, anchor.y - KICK_DOWN_REACH, anchor.z - r,
                anchor.x + r, anchor.y + r, anchor.z + r);
        List<LivingEntity> hits = serverLevel.getEntitiesOfClass(LivingEntity.class,
                strikeBox,
                e -> e != player && e.isAlive());
        boolean anyImpact = false;
        for (LivingEntity target : hits) {
            float amount = KICK_HIT_MIN
                    + RANDOM.nextFloat() * (KICK_HIT_MAX - KICK_HIT_MIN);
            target.push(look.scale(HIT_KNOCKBACK));
            player.hurtMarked = true;
            target.hurt(player.damageSources().magic(), amount);
            serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                    player.getX(), player.getY() + 0.5, player.getZ(), 1, 0, 0, 0, 0);
            anyImpact = true;
            // bleeding start + poison, only on a fresh mark
            if (markBlood(serverLevel, target)) {
                applyPoison(target);
            }
            // below 1/3 health: EXPLODE, with the player as caster
            if (target.getHealth() < target.getMaxHealth() / 3.0F) {
                ExplodeCasterRegistry.put(target.getUUID(), player.getUUID());
                target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
            }
        }
        if (anyImpact) {
            serverLevel.playSound(null, anchor.x, anchor.y + 1.0, anchor.z,
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.3f, 1.1f);
            // The animation and input lock end at the first tick that hits anything. The tick
            // counter keeps running, so later ticks still damage until landing or timeout.
            stopPlayerAnimation(player);
            // Release the input lock at strike; ACTIVE_KICK stays until
            // ground contact or timeout.
            sendKickLock(player, false);
        }
    }

    /** Mark a bleeding mob. Returns {@code true} only when the mob was not
     *  already marked. */
    private static boolean markBlood(ServerLevel serverLevel, LivingEntity target) {
        long now = serverLevel.getGameTime();
        // putIfAbsent means a hit during an active bleed neither restarts the 40-tick window nor
        // reapplies poison. A hit after the mark expires starts a fresh one.
        return BLOOD_MARKERS.putIfAbsent(target.getUUID(),
                new long[] {now, now}) == null;
    }

    /** Poison for freshly marked hits. */
    private static void applyPoison(LivingEntity target) {
        // Poison lasts 40 ticks at amplifier 2, which is Poison III, and its length matches
        // BLOOD_TICKS.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 2, false, true));
    }

    /**
     * One blood FX batch: BLOOD_RED dust bursts from the body plus a few
     * {@code DAMAGE_INDICATOR} particles.
     */
    private static void spawnBlood(ServerLevel serverLevel, LivingEntity target) {
        double x = target.getX();
        double y = target.getY() + target.getBbHeight() / 2.0;
        double z = target.getZ();
        // There are 24 dust particles and 4 damage indicators, both centered at half the target's
        // height.
        serverLevel.sendParticles(new DustParticleOptions(BLOOD_RED, 1.0f),
                x, y, z, BLOOD_DUST_PER_BATCH, 0.45, 0.35, 0.45, 0.02);
        serverLevel.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                x, y, z, BLOOD_DAMAGE_PER_BATCH, 0.3, 0.3, 0.3, 0.0);
    }

    /** True when the player is transformed and wears a belt whose rider name
     *  starts with "amazon". */
    private static boolean isAmazonForm(ServerPlayer player) {
        // Any failure in the compat layer counts as not Amazon form. The trigger is then not
        // consumed and can reach other handlers.
        try {
            if (!KrcCompat.ensureInit()) {
                return false;
            }
            if (!KrcCompat.isTransformed(player)) {
                return false;
            }
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
                return false;
            }
            String riderName = KrcCompat.getRiderName(belt.getItem());
            // The match ignores case and checks only the prefix, so any rider name starting with
            // "amazon" qualifies.
            return riderName != null && riderName.toLowerCase().startsWith("amazon");
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug(
                    "AmazonSkill: form check failed: {}", t.toString());
            return false;
        }
    }

    /** Forget state on disconnect / death / external clear. */
    public static void clear(UUID uuid) {
        ACTIVE_PUNCH.remove(uuid);
        ACTIVE_KICK.remove(uuid);
        BLOOD_MARKERS.remove(uuid);
    }

    /** Target death stops its bleed; player death also wipes skill state. */
    @SubscribeEvent
    public static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        net.minecraft.world.entity.Entity entity = event.getEntity();
        // A dead player loses all skill state. For any other entity, only its bleed mark is
        // removed.
        if (entity instanceof ServerPlayer player) {
            clear(player.getUUID());
        } else {
            BLOOD_MARKERS.remove(entity.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    /** Drop per-entity state keyed on this UUID when it leaves the level: the
     *  bleeding mark for any entity, and skill state for players. */
    @SubscribeEvent
    public static void onEntityLeaveLevel(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {
        net.minecraft.world.entity.Entity entity = event.getEntity();
        if (entity == null) return;
        // This fires on every unload and dimension change, not only death, so a bleed never
        // follows a mob to another level.
        BLOOD_MARKERS.remove(entity.getUUID());
        if (entity instanceof ServerPlayer) {
            ACTIVE_PUNCH.remove(entity.getUUID());
            ACTIVE_KICK.remove(entity.getUUID());
        }
    }

    // =================================================================
    // Server-authoritative animation, sent to every player in the
    // dimension, and input lock, sent to the acting player only.
    // =================================================================
    private static void sendPlayerAnimation(ServerPlayer player, String animationName) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level, new PlayerAnimationPacket(player.getId(), animationName));
    }

    private static void stopPlayerAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level, new StopPlayerAnimationPacket(player.getId()));
    }

    private static void sendKickLock(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayer(player, new AmazonKickLockPayload(active));
    }

    /** Per-player 技能一 state: active tick, and the set of target UUIDs already
     *  hit this cast (carried along with the dash). */
    private static final class PunchState {
        int tick;
        final Set<UUID> stuck = ConcurrentHashMap.newKeySet();
    }

    /** 技能二 state: just the tick counter. */
    private static final class KickState {
        int tick;
    }

    /** An amount with the game tick it is due at. */
    private static final class PendingSettle {
        float amount;
        long dueTick;

        PendingSettle(float amount, long dueTick) {
            this.amount = amount;
            this.dueTick = dueTick;
        }
    }
}
