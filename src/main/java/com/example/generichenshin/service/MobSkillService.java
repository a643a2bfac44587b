package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.MobSkillAnimationPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 怪物骑士自动技能：有目标的骑士怪在拳距内放骑士拳，目标血量比例不高于阈值且在踢距内时放骑士踢。
 * Each skill is a windup (animation sent to the dimension, mob held still), then a leap at the
 * target with KRC's own rider_punch / rider_kick started on the mob, whose meter GenericHenshinMod
 * adds to rider mob types. Fall damage is cancelled for a while after the leap.
 */
public final class MobSkillService {
    private enum Skill { PUNCH("rider_punch"), KICK("rider_kick");
        final String ability;
        Skill(String ability) { this.ability = ability; }
    }

    /** One skill of one mob, from its start until its fall protection ends. */
    private static final class Cast {
        final Mob mob;
        final Skill skill;
        final LivingEntity target;
        final int fireTick;
        int safeUntil = -1;

        Cast(Mob mob, Skill skill, LivingEntity target, int fireTick) {
            this.mob = mob;
            this.skill = skill;
            this.target = target;
            this.fireTick = fireTick;
        }
    }

    private static final Map<UUID, Cast> CASTS = new ConcurrentHashMap<>();
    /** Server tick from which a mob may start its next skill (the internal cooldown). */
    private static final Map<UUID, Integer> READY_AT = new ConcurrentHashMap<>();

    private MobSkillService() {}

    /**
     * Rider mob classes are told by simple name: one naming a rider and ending in "Entity", such
     * as KRC's RiderMobEntity. Called for every entity type's base class during mod-bus setup.
     */
    public static boolean isRiderMobClassName(String simpleClassName) {
        return simpleClassName != null && simpleClassName.contains("Rider") && simpleClassName.endsWith("Entity");
    }

    private static boolean isRiderMob(Entity entity) {
        return entity instanceof Mob && isRiderMobClassName(entity.getType().getBaseClass().getSimpleName());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        for (Map.Entry<UUID, Cast> e : CASTS.entrySet()) {
            if (!advance(e.getValue(), now)) CASTS.remove(e.getKey());
        }
        if (!HenshinConfig.isMobSkillsEnabled() || now % Math.max(1, HenshinConfig.getMobSkillCheckInterval()) != 0) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isRiderMob(entity)) tryStart(level, (Mob) entity, now);
            }
        }
    }

    private static void tryStart(ServerLevel level, Mob mob, int now) {
        UUID id = mob.getUUID();
        if (!mob.isAlive() || CASTS.containsKey(id) || now < READY_AT.getOrDefault(id, 0)) return;
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return;
        // KRC's own ability still running or cooling down on this mob.
        if (KrcCompat.getAbilityTick(mob) > 0 || KrcCompat.getAbilityCooldown(mob) > 0) return;
        double dist = mob.distanceTo(target);
        double ratio = target.getHealth() / target.getMaxHealth();
        Skill skill;
        if (ratio <= HenshinConfig.getMobSkillKickThreshold() && dist <= HenshinConfig.getMobSkillKickRange()) {
            skill = Skill.KICK;
        } else if (dist <= HenshinConfig.getMobSkillPunchRange()) {
            skill = Skill.PUNCH;
        } else {
            return;
        }
        int windup = skill == Skill.KICK ? HenshinConfig.getMobSkillWindupTicks() : HenshinConfig.getMobSkillPunchWindupTicks();
        CASTS.put(id, new Cast(mob, skill, target, now + windup));
        PacketDistributor.sendToPlayersInDimension(level, new MobSkillAnimationPacket(mob.getId(), skill.ability));
        GenericHenshinMod.LOGGER.info("MobSkill: {} -> {} on {} (dist={}, hp={})",
                mob.getType(), skill.ability, target.getName().getString(), String.format("%.1f", dist), String.format("%.2f", ratio));
    }

    /** Returns false once the cast is over (or its mob is gone). */
    private static boolean advance(Cast c, int now) {
        Mob mob = c.mob;
        if (!mob.isAlive()) return false;
        if (now < c.fireTick) {
            // Windup: held in place (vertical speed kept) and turned to the target.
            mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);
            Vec3 d = c.target.position().subtract(mob.position());
            mob.setYRot((float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90.0F);
            return true;
        }
        if (c.safeUntil < 0) {
            fire(c, now);
            return true;
        }
        // Fall protection: fall damage is taken from the fall distance on landing.
        mob.resetFallDistance();
        return now < c.safeUntil;
    }

    private static void fire(Cast c, int now) {
        Mob mob = c.mob;
        boolean kick = c.skill == Skill.KICK;
        double forward = kick ? HenshinConfig.getMobSkillKickForward() : HenshinConfig.getMobSkillPunchForward();
        // A positive override replaces the kick's jump height.
        double jump = !kick ? HenshinConfig.getMobSkillPunchJumpHeight()
                : HenshinConfig.getMobSkillKickJumpOverride() > 0 ? HenshinConfig.getMobSkillKickJumpOverride()
                : HenshinConfig.getMobSkillKickJumpHeight();
        Vec3 d = c.target.position().subtract(mob.position());
        Vec3 flat = new Vec3(d.x, 0, d.z);
        Vec3 dir = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : Vec3.ZERO;
        mob.setDeltaMovement(dir.x * forward, jump, dir.z * forward);
        mob.hurtMarked = true;
        boolean ok = KrcCompat.triggerAbility(mob, c.skill.ability);
        KrcCompat.setAbilityCooldown(mob, HenshinConfig.getMobSkillCooldownTicks());
        READY_AT.put(mob.getUUID(), now + HenshinConfig.getMobSkillInternalCooldownTicks());
        c.safeUntil = now + HenshinConfig.getMobSkillFallProtectionTicks();
        GenericHenshinMod.LOGGER.info("MobSkill: {} {} started={}", mob.getType(), c.skill.ability, ok);
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        CASTS.remove(event.getEntity().getUUID());
        READY_AT.remove(event.getEntity().getUUID());
    }
}
