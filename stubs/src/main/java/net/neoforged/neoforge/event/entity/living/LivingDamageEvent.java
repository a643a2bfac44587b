// Stand-in for NeoForge: damage about to be applied (Pre, changeable) and applied (Post).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }

    public static class Pre extends LivingDamageEvent {
        private final float originalDamage;
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source);
            this.originalDamage = damage;
            this.newDamage = damage;
        }

        public float getOriginalDamage() { return originalDamage; }
        public float getNewDamage() { return newDamage; }
        public void setNewDamage(float damage) { newDamage = damage; }
    }

    public static class Post extends LivingDamageEvent {
        private final float newDamage;
        private final float healthDamage;

        public Post(LivingEntity entity, DamageSource source, float newDamage, float healthDamage) {
            super(entity, source);
            this.newDamage = newDamage;
            this.healthDamage = healthDamage;
        }

        public float getNewDamage() { return newDamage; }
        /**
         * Here the original damage equals the new damage, unlike NeoForge, whose Post reports the
         * damage from before Pre handlers changed it.
         */
        public float getOriginalDamage() { return newDamage; }
        public float getHealthDamage() { return healthDamage; }
    }
}
