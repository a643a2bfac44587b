// Stand-in for the KRC rider mod: its status effects. Glide makes a fall a glide; Explode blows its bearer up as it ends;
// the others are carried without behaviour of their own.
package com.kelco.kamenridercraft.effects;

import com.kelco.kamenridercraft.effects.harmful.ExplodeEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EffectCore {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "kamenridercraft");

    /** Form items refuse to change the form while either lock is on. */
    public static final DeferredHolder<MobEffect, MobEffect> FORM_LOCK = plain("form_lock", MobEffectCategory.NEUTRAL, 0x777777);
    public static final DeferredHolder<MobEffect, MobEffect> FORM_TIMEOUT = plain("form_timeout", MobEffectCategory.NEUTRAL, 0xAAAAAA);
    public static final DeferredHolder<MobEffect, MobEffect> FLYING = plain("flying", MobEffectCategory.BENEFICIAL, 0xCCFFFF);
    public static final DeferredHolder<MobEffect, MobEffect> GLIDE = EFFECTS.register("glide", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xDDFFFF) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }

        @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            Vec3 v = entity.getDeltaMovement();
            if (!entity.onGround() && v.y < 0) entity.setFallFlying(true);
            if (v.y < -0.15) {
                entity.setDeltaMovement(v.x, -0.15, v.z);
                entity.resetFallDistance();
            }
            return true;
        }
    });
    public static final DeferredHolder<MobEffect, ExplodeEffect> EXPLODE = EFFECTS.register("explode", ExplodeEffect::new);
    /** Strength of rider punches and kicks; its amplifier is added to their damage. */
    public static final DeferredHolder<MobEffect, MobEffect> PUNCH = plain("punch", MobEffectCategory.BENEFICIAL, 0xFF8800);

    private static DeferredHolder<MobEffect, MobEffect> plain(String id, MobEffectCategory category, int color) {
        return EFFECTS.register(id, () -> new MobEffect(category, color) { });
    }

    private EffectCore() { }
}
