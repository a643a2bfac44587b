// Stand-in for NeoForge: effect events; Applicable asks whether an effect may be added.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    public static class Applicable extends MobEffectEvent {
        private final Entity source;
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance instance, Entity source) {
            super(entity, instance);
            this.source = source;
        }

        public Entity getEffectSource() { return source; }
        public void setResult(Result result) { this.result = result; }
        public Result getResult() { return result; }
        /**
         * DEFAULT counts as applicable here, whereas NeoForge asks the entity whether it can be
         * affected by the effect.
         */
        public boolean getApplicationResult() { return result != Result.DO_NOT_APPLY; }

        public enum Result { APPLY, DEFAULT, DO_NOT_APPLY }
    }
}
