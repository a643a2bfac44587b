package com.example.generichenshin.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 吃瘪冷却标记。It does nothing by itself: PenaltyService and the item wheel apply it as a visible
 * timer for their own locks.
 */
public class PenaltyCooldownEffect extends MobEffect {

    public PenaltyCooldownEffect() {
        super(MobEffectCategory.HARMFUL, 0x5A5A5A);
    }
}
