/*
 * A harmful mob effect whose only job is to blow up its bearer on the server when the effect is
 * about to run out. It runs its check every tick but acts only once the remaining duration is
 * below 2. The amplifier serves as the explosion power. If ExplodeCasterRegistry holds a caster
 * UUID for the entity, that entry is removed and used to build a damage calculator that leaves the
 * caster out; otherwise a plain calculator is used.
 */
package com.example.generichenshin.faiz.combat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.example.generichenshin.service.NoSelfExplosionDamageCalculator;
import com.example.generichenshin.vfx.GhExplosionHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;

public class FaizExplodeEffect extends MobEffect {

    /**
     * The colour argument is the particle tint of the effect as passed to MobEffect.
     */
    public FaizExplodeEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF4444);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true; // every tick; the remaining-duration check in applyEffectTick decides when to explode
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // All of the work is server-side, and returning true keeps the effect on the entity.
        Level level = entity.level();
        if (level.isClientSide) return true;
        // The effect is looked up again so that its remaining duration can be read. Anything at 2
        // or more ticks returns early, so the explosion happens only in the effect's last tick.
        if (entity.getEffect(GenericHenshinMod.FAIZ_EXPLODE_MARK) == null
                || entity.getEffect(GenericHenshinMod.FAIZ_EXPLODE_MARK).getDuration() >= 2) return true;

        // Look up the caster uuid from the external registry
        UUID casterId = ExplodeCasterRegistry.get(entity.getUUID());

        // Build damage calculator that excludes the caster when known
        SimpleExplosionDamageCalculator dmgCalc;
        // The registry entry is removed once it has been read, so the caster is looked up only for
        // this explosion.
        if (casterId != null) {
            ExplodeCasterRegistry.remove(entity.getUUID());
            dmgCalc = new NoSelfExplosionDamageCalculator(
                    false, true, Optional.of(1.5F), casterId);
        } else {
            dmgCalc = new SimpleExplosionDamageCalculator(
                    false, true, Optional.of(1.5F), Optional.empty());
        }

        // Below 255, the explosion gets an explosion damage source attributed to the entity, and
        // the calculator chosen above. At 255 or more, it is called with null source and
        // calculator and with the flag set to true.
        if (amplifier < 255) {
            GhExplosionHelper.explodeFancy((ServerLevel) level, null,
                    level.damageSources().explosion(null, entity), dmgCalc,
                    entity.getX(), entity.getY() + 2.0, entity.getZ(),
                    amplifier, false,
                    Level.ExplosionInteraction.MOB);
        } else {
            // The centre is 2 blocks above the entity's feet, the same as in the other branch.
            GhExplosionHelper.explodeFancy((ServerLevel) level, null, null, null,
                    entity.getX(), entity.getY() + 2.0, entity.getZ(),
                    amplifier, true,
                    Level.ExplosionInteraction.MOB);
        }
        // True keeps the effect until it runs out.
        return true;
    }
}
