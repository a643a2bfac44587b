// Stand-in for the KRC rider mod: the effect that blows its bearer up on its last tick.
package com.kelco.kamenridercraft.effects.harmful;

import java.util.Optional;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;

public class ExplodeEffect extends MobEffect {
    public ExplodeEffect() { super(MobEffectCategory.HARMFUL, 0xFF4400); }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration == 1; }

    /** An explosion of radius amplifier + 1 at the bearer's middle that harms entities but no blocks. */
    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level().isClientSide()) return true;
        SimpleExplosionDamageCalculator calculator = new SimpleExplosionDamageCalculator(false, true, Optional.empty(), Optional.empty());
        entity.level().explode(entity, null, calculator, entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(),
                amplifier + 1, false, Level.ExplosionInteraction.NONE);
        return true;
    }
}
