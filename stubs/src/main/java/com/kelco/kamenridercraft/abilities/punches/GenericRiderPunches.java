// Stand-in for the KRC rider mod: the rider punch moves, one call per tick of the running ability. The punch lunges
// forward and hits on every tick; the ground punch hops, then from tick 6 slams down and hits.
package com.kelco.kamenridercraft.abilities.punches;

import com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class GenericRiderPunches {
    private GenericRiderPunches() { }

    public static void genericRiderPunch(LivingEntity entity) {
        if (entity.getData(AttachmentTypes.ABILITY_TICK) <= 1) {
            Vec3 ahead = ahead(entity);
            entity.setDeltaMovement(ahead.x * 0.8, 0.1, ahead.z * 0.8);
            entity.hurtMarked = true;
        }
        AbilityHitDetection.detectHit(entity);
    }

    public static void groundRiderPunch(LivingEntity entity) {
        int t = entity.getData(AttachmentTypes.ABILITY_TICK);
        if (t <= 1) {
            entity.setDeltaMovement(0, 0.6, 0);
        } else if (t >= 6) {
            Vec3 ahead = ahead(entity);
            entity.setDeltaMovement(ahead.x * 0.3, -1.0, ahead.z * 0.3);
            entity.resetFallDistance();
            AbilityHitDetection.detectHit(entity);
        }
        entity.hurtMarked = true;
    }

    private static Vec3 ahead(LivingEntity entity) { return new Vec3(entity.getLookAngle().x, 0, entity.getLookAngle().z).normalize(); }
}
