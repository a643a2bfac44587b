// Stand-in for Minecraft: decides whom an explosion harms and how much.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }

    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }

    /** Full damage at the centre, falling off to nothing at twice the radius. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float reach = explosion.radius() * 2.0F;
        Vec3 c = explosion.center();
        double impact = (1.0 - Math.sqrt(entity.distanceToSqr(c)) / reach);
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
    }
}
