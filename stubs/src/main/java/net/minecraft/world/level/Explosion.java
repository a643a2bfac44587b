// Stand-in for Minecraft: an explosion. explode() harms and pushes the entities in reach (the flat terrain is not
// broken); finalizeExplosion shows its particles through the level.
package net.minecraft.world.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final Level.ExplosionInteraction interaction;
    private final ParticleOptions smallExplosionParticles;
    private final ParticleOptions largeExplosionParticles;

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, double x, double y, double z,
            float radius, boolean fire, Level.ExplosionInteraction interaction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.damageCalculator = damageCalculator != null ? damageCalculator : new ExplosionDamageCalculator();
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.interaction = interaction;
        this.smallExplosionParticles = ParticleTypes.EXPLOSION;
        this.largeExplosionParticles = ParticleTypes.EXPLOSION_EMITTER;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    public DamageSource getDamageSource() { return damageSource; }
    public Level.ExplosionInteraction getInteraction() { return interaction; }

    public void explode() {
        float reach = radius * 2.0F;
        if (reach <= 0) return;
        Vec3 c = center();
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        for (Entity e : level.getEntities(null, box)) {
            double dist = Math.sqrt(e.distanceToSqr(c)) / reach;
            if (dist > 1.0) continue;
            Vec3 push = e.position().add(0, e.getEyeHeight(), 0).subtract(c);
            if (push.length() == 0) continue;
            push = push.normalize();
            // Blocks between the blast and an entity weaken neither damage nor push here;
            // Minecraft scales both by how much of the entity the blast can see.
            if (damageCalculator.shouldDamageEntity(this, e)) e.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, e));
            double knock = (1.0 - dist) * damageCalculator.getKnockbackMultiplier(e);
            if (e instanceof LivingEntity le && le.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE) != null) {
                knock *= 1.0 - le.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
            }
            e.setDeltaMovement(e.getDeltaMovement().add(push.scale(knock)));
            e.hurtMarked = true;
            // Minecraft's explosion sets no entity on fire; its fire flag only places fire blocks.
            if (fire) e.igniteForSeconds(4);
        }
    }

    /** Plays the sound and, on a client, adds the explosion particle. */
    public void finalizeExplosion(boolean spawnParticles) {
        level.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS, 4.0F, 1.0F);
        if (spawnParticles) {
            // Minecraft picks the large particle only when the blast also affects blocks, not by
            // radius alone.
            ParticleOptions p = radius >= 2.0F ? largeExplosionParticles : smallExplosionParticles;
            level.addParticle(p, x, y, z, 1.0, 0.0, 0.0);
        }
    }
}
