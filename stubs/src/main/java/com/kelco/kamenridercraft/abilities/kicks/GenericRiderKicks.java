// Stand-in for the KRC rider mod: the rider kick move, one call per tick of the running ability: a leap straight up,
// then from tick 10 a dive forward until it lands, hitting what it meets.
package com.kelco.kamenridercraft.abilities.kicks;

import com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class GenericRiderKicks {
    private GenericRiderKicks() { }

    public static void genericRiderKick(LivingEntity entity) {
        int t = entity.getData(AttachmentTypes.ABILITY_TICK);
        if (t <= 1) {
            entity.setDeltaMovement(0, 1.0, 0);
        } else if (t >= 10) {
            if (!entity.onGround()) {
                Vec3 ahead = new Vec3(entity.getLookAngle().x, 0, entity.getLookAngle().z).normalize();
                entity.setDeltaMovement(ahead.x * 1.2, -0.8, ahead.z * 1.2);
                entity.resetFallDistance();
            }
            AbilityHitDetection.detectHit(entity);
        }
        entity.hurtMarked = true;
    }
}
