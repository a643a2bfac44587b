// Stand-in for the KRC rider mod: hurts the living things in front of a rider using an ability, each once per
// ability: rider kick damage (20 for kicks, 15 for punches, plus the Punch effect's level), a push, and the Explode
// effect on those left below a third of their health.
package com.kelco.kamenridercraft.abilities.hit_handling;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.entity.vehicles.baseBikeEntity;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AbilityHitDetection {
    /** Entity ids each rider has hit during its running ability. */
    private static final Map<UUID, Set<Integer>> HIT = new ConcurrentHashMap<>();

    private AbilityHitDetection() { }

    public static void detectHit(LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        float damage = entity.getData(AttachmentTypes.USED_ABILITY).contains("punch") ? 15 : 20;
        MobEffectInstance punch = entity.getEffect(EffectCore.PUNCH);
        if (punch != null) damage += punch.getAmplifier() + 1;
        Vec3 ahead = new Vec3(entity.getLookAngle().x, 0, entity.getLookAngle().z).normalize().scale(0.8);
        AABB box = entity.getBoundingBox().inflate(1.0).move(ahead);
        Set<Integer> hit = HIT.computeIfAbsent(entity.getUUID(), k -> new HashSet<>());
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != entity && e.isAlive() && !e.isSpectator() && !(e instanceof baseBikeEntity))) {
            if (!hit.add(target.getId())) continue;
            target.hurt(entity.damageSources().source(RiderDamageTypes.RIDER_KICK, entity), damage);
            target.knockback(1.5, entity.getX() - target.getX(), entity.getZ() - target.getZ());
            if (target.isAlive() && target.getHealth() < target.getMaxHealth() / 3)
                target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
        }
    }

    /** Starts a fresh hit list for the rider's next ability. */
    public static void forget(LivingEntity entity) { HIT.remove(entity.getUUID()); }
}
