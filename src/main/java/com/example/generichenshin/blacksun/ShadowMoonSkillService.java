/*
 * Runs a server-side punch skill for players who are transformed and wear the moon driver belt in
 * the feet slot. tryPunch checks form, cooldown and energy, then starts an animation, sends a
 * movement lock and stores a PunchState in ACTIVE_PUNCH. onPlayerTick advances that state each
 * tick: it draws green dust, applies one line-shaped damage check at tick 20 and unlocks at tick
 * 41. Targets newly marked in BLOOD_MARKERS are poisoned and spray blood particles for 40 ticks.
 * The death, logout and leave-level handlers drop entries from both shared maps.
 */
package com.example.generichenshin.blacksun;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.AmazonKickLockPayload;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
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

import org.joml.Vector3f;

/**
 * 「影月」技能：沿视线释放绿光拳，造成魔法伤害与击退，
 * 首次命中的目标附加中毒并在短时间内喷出血色粒子。
 */
public final class ShadowMoonSkillService {

    // ═══════════════════════════════════════════════
    //  技能动画名称
    // ═══════════════════════════════════════════════
    private static final String ANIM_JN1 = "shadow_moon_jn1";

    // ═══════════════════════════════════════════════
    //  能量消耗
    // ═══════════════════════════════════════════════
    private static final double PUNCH_ENERGY = 100.0;
    // ═══════════════════════════════════════════════
    //  时序参数（tick）
    // ═══════════════════════════════════════════════
    private static final int COOLDOWN_TICKS = 100;        // 冷却 5s
    // 动画总时长
    private static final int ANIM_TOTAL_TICKS = 41;

    // 绿光质点起始帧
    private static final int CROSS_TICK = 10;

    // 光拳发射起始帧
    private static final int FIRE_TICK = 20;
    /**
     * With FIRE_TICK 20, the ray particles cover handler ticks 20 to 29, but damage is dealt only
     * on tick 20.
     */
    private static final int FIRE_TICKS = 10;             // 光拳持续帧数
    // ═══════════════════════════════════════════════
    //  绿光拳参数
    // ═══════════════════════════════════════════════
    private static final double RANGE = 10.0;
    /**
     * The largest distance, in blocks, from a target's box centre to the view ray that still
     * counts as a hit.
     */
    private static final double PERP_TOLERANCE = 2.0;
    /**
     * Damage is HIT_MIN + nextFloat * 7, so a roll of 0.5 gives 21.5.
     */
    private static final float HIT_MIN = 18.0f;
    private static final float HIT_MAX = 25.0f;
    /**
     * The unit look vector is scaled by this and passed to push, giving a 3-block-per-tick impulse
     * along the gaze.
     */
    private static final double HIT_KNOCKBACK = 3.0;

    private static final Vector3f PARTICLE_GREEN = new Vector3f(0.0f, 1.0f, 0.0f);
    private static final int GREEN_PARTICLE_COUNT = 10;
    /**
     * Dust per sample point; with 10 sample points that is 80 particles per firing tick.
     */
    private static final int FIRE_PER_CELL = 8;
    // ═══════════════════════════════════════════════
    //  腰带 ID
    // ═══════════════════════════════════════════════
    private static final String BELT_CENTURY_KING_MOON_DRIVER = "kamenridercraft:century_king_moon_driver";

    // ═══════════════════════════════════════════════
    //  状态
    // ═══════════════════════════════════════════════
    private static final Random RANDOM = new Random();
    /**
     * Keyed by caster UUID; an entry means a punch animation is in progress, and without one the
     * tick handler only runs the blood markers.
     */
    private static final Map<UUID, PunchState> ACTIVE_PUNCH = new ConcurrentHashMap<>();
    // 出血标记：{标记时刻, 上次喷血时刻}
    private static final Map<UUID, long[]> BLOOD_MARKERS = new ConcurrentHashMap<>();

    private ShadowMoonSkillService() {}

    // ═══════════════════════════════════════════════
    //  Q 技能入口
    // ═══════════════════════════════════════════════

    public static boolean tryPunch(ServerPlayer player) {
        // Any other form returns false so the caller can treat the key as unhandled; from here on,
        // true means the press was consumed.
        if (!isShadowMoonForm(player)) return false;
        UUID id = player.getUUID();
        // 冷却中：视为已处理
        int cd = KrcCompat.getAbilityCooldown(player);
        // While on cooldown the press is swallowed with no energy cost and no animation.
        if (cd > 0) return true;

        // 非创造模式扣能量
        if (!player.isCreative()) {
            // If consumption fails, no cooldown is set, so the player can retry as soon as energy
            // is available.
            if (!AbilityMeterService.consume(player, PUNCH_ENERGY, "ShadowMoonSkill", "yjn1")) {
                player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
                return true; // 已处理
            }
        }
        // A 100-tick cooldown outlasts the 41-tick animation, so a second press cannot replace the
        // running PunchState, which would reset its tick and its hit set.
        KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
        // 播放技能动画
        sendPlayerAnimation(player, ANIM_JN1);
        // The state starts at tick 0, so the first handler call after this sees tick 1.
        ACTIVE_PUNCH.put(id, new PunchState());
        sendKickLock(player, true);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("ShadowMoonSkill: {} 技能一 yjn1 触发（-{} 能量，冷却 {}t，绿光拳 10 格 + 18~25 魔法 + 击退 3）",
                    player.getName().getString(), PUNCH_ENERGY, COOLDOWN_TICKS);
        }
        return true;
    }

    public static boolean tryKick(ServerPlayer player) {
        // 无踢技能
        return false;
    }

    // ═══════════════════════════════════════════════
    //  Tick
    // ═══════════════════════════════════════════════

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Only server-side players are handled; the client tick of the same event is ignored.
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        // This runs before the punch check, so every server player's tick walks the shared marker
        // map. The marker[1] interval, not the number of calls, paces the blood bursts.
        tickBloodMarkers(player);

        // ── Q 拳锁逻辑 ──
        if (!ACTIVE_PUNCH.containsKey(id)) return;
        // Losing the form mid-animation ends the punch early, with the same unlock and stop
        // packets as a normal finish.
        if (!KrcCompat.isTransformed(player) || !isShadowMoonForm(player)) {
            clear(id);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
            return;
        }
        tickPunch(player, id);
    }

    private static void tickPunch(ServerPlayer player, UUID id) {
        PunchState state = ACTIVE_PUNCH.get(id);
        if (state == null) return;
        state.tick++;

        // 绿光拳方向质点 tick 10-40（CROSS_TICK 起到 ANIM_TOTAL_TICKS 前）
        if (state.tick >= CROSS_TICK && state.tick < ANIM_TOTAL_TICKS
                && player.level() instanceof ServerLevel level) {
            Vec3 lookDir = player.getLookAngle();
            // The dust sits a quarter block ahead on the horizontal look direction, 1.3 blocks
            // above the feet.
            double pX = player.getX() + lookDir.x * 0.25;
            double pY = player.getY() + 1.3;
            double pZ = player.getZ() + lookDir.z * 0.25;
            level.sendParticles(new DustParticleOptions(PARTICLE_GREEN, 1.0f),
                    pX, pY, pZ,
                    GREEN_PARTICLE_COUNT, 0.2, 0.12, 0.2, 0.02);
        }

        // 光拳帧 20-29：视觉 + 命中
        if (state.tick >= FIRE_TICK && state.tick < FIRE_TICK + FIRE_TICKS && player.level() instanceof ServerLevel level) {
            Vec3 dir = player.getLookAngle();
            Vec3 eyePos = player.getEyePosition();
            // Only the particles start 0.3 below the eyes; doPunchDamage measures from eyePos
            // itself.
            Vec3 rayOrigin = eyePos.subtract(0, 0.3, 0);
            // 沿视线的质点特效
            for (int i = 1; i <= (int) RANGE; i++) {
                double dist = i;
                double px = rayOrigin.x + dir.x * dist;
                double py = rayOrigin.y + dir.y * dist;
                double pz = rayOrigin.z + dir.z * dist;
                level.sendParticles(new DustParticleOptions(PARTICLE_GREEN, 1.0f),
                        px, py, pz, FIRE_PER_CELL, 0.15, 0.15, 0.15, 0.03);
            }
            // 命中判定：仅首帧（FIRE_TICK）造成伤害，避免连发导致持续攻击
            if (state.tick == FIRE_TICK) doPunchDamage(player, state, level, eyePos, dir);
        }

        // 动画结束
        if (state.tick >= ANIM_TOTAL_TICKS) {
            ACTIVE_PUNCH.remove(id);
            sendKickLock(player, false);
            stopPlayerAnimation(player);
        }
    }

    /** 绿光拳沿视线方向穿透打击，每个目标只会被处理一次（stuck），绝不重复伤害 */
    private static void doPunchDamage(ServerPlayer player, PunchState state,
                                       ServerLevel level, Vec3 eyePos, Vec3 dir) {
        // Half a block ahead of the feet horizontally; the sound and explosion are placed one
        // block above this point.
        Vec3 fallFx = player.position().add(dir.x * 0.5, 0.0, dir.z * 0.5);
        boolean hitAny = false;
        // A cube reaching 12 blocks from the eyes each way, so any centre within 10 along the ray
        // and 2 off it lies inside.
        AABB box = new AABB(eyePos, eyePos).inflate(RANGE + 2);
        for (LivingEntity livingEntity : level.getEntitiesOfClass(LivingEntity.class, box,
                le -> le != player && le.isAlive())) {
            UUID tid = livingEntity.getUUID();
            // The UUID is recorded before the geometry tests, so targets that miss are marked too
            // and are skipped by any later call during the same punch.
            if (!state.stuck.add(tid)) continue; // 已处理过的目标不重复
            Vec3 center = livingEntity.position().add(0, livingEntity.getBbHeight() / 2.0, 0);
            Vec3 toTarget = center.subtract(eyePos);
            // This projects the target onto the ray. With dir (1,0,0), a centre offset of
            // (6,1.5,0) gives dot 6, closest (6,0,0) and a perpendicular of 1.5, which hits; an
            // offset of (6,2.5,0) misses, and a negative dot means the target is behind.
            double dot = toTarget.dot(dir);
            if (dot < 0 || dot > RANGE) continue;
            Vec3 closest = dir.scale(dot);
            if (toTarget.subtract(closest).length() > PERP_TOLERANCE) continue;

            float dmg = HIT_MIN + RANDOM.nextFloat() * (HIT_MAX - HIT_MIN);
            livingEntity.push(dir.scale(HIT_KNOCKBACK));
            player.hurtMarked = true;
            // 魔法伤害
            livingEntity.hurt(player.damageSources().magic(), dmg);
            hitAny = true;
            // 首次标记出血时附加中毒
            if (markBlood(level, livingEntity)) applyPoison(livingEntity);
        }
        // One sound and one explosion particle per call, however many targets were hit.
        if (hitAny) {
            // 命中时播放爆炸音效与粒子
            level.playSound(null, fallFx.x, fallFx.y + 1.0, fallFx.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.3f, 1.1f);
            level.sendParticles(ParticleTypes.EXPLOSION, fallFx.x, fallFx.y + 1.0, fallFx.z,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // ═══════════════════════════════════════════════
    //  瘟疫:出血(命中时段持续)
    // ═══════════════════════════════════════════════

    /** 未被标记时才新建出血标记，返回是否为新标记 */
    private static boolean markBlood(ServerLevel level, LivingEntity target) {
        long now = level.getGameTime();
        // putIfAbsent makes the check and insert one step. Both slots start at now, so the first
        // burst comes 4 ticks after marking.
        return BLOOD_MARKERS.putIfAbsent(target.getUUID(), new long[]{now, now}) == null;
    }

    /** 中毒 III，持续 40 tick */
    private static void applyPoison(LivingEntity target) {
        // Amplifier 2 is level III; the effect is not ambient and its particles are visible.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 2, false, true));
    }

    private static void spawnBlood(ServerLevel level, LivingEntity target) {
        double x = target.getX();
        double y = target.getY() + target.getBbHeight() / 2.0;
        double z = target.getZ();
        level.sendParticles(new DustParticleOptions(BLOOD_RED, 1.0f),
                x, y, z, BLOOD_DUST_PER_BATCH, 0.45, 0.35, 0.45, 0.02);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                x, y, z, BLOOD_DAMAGE_PER_BATCH, 0.3, 0.3, 0.3, 0.0);
    }

    /** 到期或目标已死亡时移除标记，目标不在本维度时跳过，否则按间隔喷血 */
    private static void tickBloodMarkers(ServerPlayer player) {
        // Skips the level lookup and iteration when nothing is marked.
        if (BLOOD_MARKERS.isEmpty()) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, long[]>> it = BLOOD_MARKERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, long[]> entry = it.next();
            long[] marker = entry.getValue();
            // A marker made at T is removed once now reaches T+40. If ticked every game tick,
            // bursts fall at T+4, T+8 … T+36, which is nine batches.
            if (now - marker[0] >= BLOOD_TICKS) {
                it.remove();
                continue;
            }
            // A target not found in the ticking player's level is skipped, so a player in another
            // dimension leaves the marker alone; a dead target has its marker dropped.
            Entity found = level.getEntity(entry.getKey());
            // An unloaded or absent target keeps its marker until the age check above expires it.
            if (found == null) continue;
            if (found instanceof LivingEntity target && target.isAlive()) {
                if (now - marker[1] >= BLOOD_INTERVAL) {
                    marker[1] = now;
                    spawnBlood(level, target);
                }
                continue;
            }
            // Reached for an entity that is dead or not living.
            it.remove();
        }
    }

    // ═══════════════════════════════════════════════
    //  清理 / 检测
    // ═══════════════════════════════════════════════

    public static void clear(UUID uuid) {
        // BLOOD_MARKERS is keyed by target, so this drops a marker on this UUID as a victim, not
        // markers it caused on others.
        ACTIVE_PUNCH.remove(uuid);
        BLOOD_MARKERS.remove(uuid);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent e) {
        Entity entity = e.getEntity();
        if (entity instanceof ServerPlayer player) {
            clear(player.getUUID());
        } else {
            // A dying non-player only needs its bleed marker removed.
            BLOOD_MARKERS.remove(entity.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) clear(player.getUUID());
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent e) {
        Entity entity = e.getEntity();
        if (entity != null) {
            // Runs for every entity, since any entity can carry a bleed marker.
            BLOOD_MARKERS.remove(entity.getUUID());
            if (entity instanceof ServerPlayer) {
                clear(entity.getUUID());
            }
        }
    }

    // ═══════════════════════════════════════════════
    //  网络包
    // ═══════════════════════════════════════════════
    private static void sendPlayerAnimation(ServerPlayer player, String animName) {
        if (player.level() instanceof ServerLevel sl) {
            // The animation goes to everyone in the caster's dimension, identified by entity id.
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animName));
        }
    }

    private static void stopPlayerAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }

    private static void sendKickLock(ServerPlayer player, boolean lock) {
        // The lock goes only to the caster's client.
        PacketDistributor.sendToPlayer(player, new AmazonKickLockPayload(lock));
    }


    private static boolean isShadowMoonForm(ServerPlayer player) {
        try {
            // Any Throwable from the compat layer or the item lookup makes the check return false
            // instead of propagating.
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !isShadowMoonBelt(belt.getItem())) return false;
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("ShadowMoonSkill: form check failed: {}", t.toString());
            return false;
        }
    }

    private static boolean isShadowMoonBelt(Item item) {
        var key = BuiltInRegistries.ITEM.getKey(item);
        // A missing registry key counts as not the belt.
        if (key == null) return false;
        return BELT_CENTURY_KING_MOON_DRIVER.equals(key.toString());
    }

    private static final class PunchState {
        /**
         * Incremented before every timing check in tickPunch, so the timeline constants compare
         * against 1-based ticks.
         */
        int tick = 0;
        final Set<UUID> stuck = ConcurrentHashMap.newKeySet();
    }

    // 出血：持续 40 tick，每 4 tick 喷一批血色粒子与伤害指示粒子
    private static final Vector3f BLOOD_RED = new Vector3f(1.0f, 0.06f, 0.06f);
    /**
     * Matches the 40-tick poison duration, so the blood stops around when the poison does.
     */
    private static final int BLOOD_TICKS = 40;
    private static final int BLOOD_INTERVAL = 4;
    private static final int BLOOD_DUST_PER_BATCH = 24;
    private static final int BLOOD_DAMAGE_PER_BATCH = 4;

}
