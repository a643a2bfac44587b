/*
 * Checks the Faiz Edge's slash wave and the Faiz empty-hand combo against zombies spawned at set
 * distances. Each test transforms through henshin, sets up a target, acts through run commands or
 * swingAt, then reads the target's health and effects and the ability meter. Kaixa's belt and a
 * low meter show the sword skills being refused.
 */
package com.example.generichenshin.faiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.faiz.combat.FaizCombatParticles;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class FaizTest extends GameTest {
    @Test
    void emptySwingSendsTheSlashWaveThatMarksALowTargetToExplode() {
        henshin("faiz_driver");
        LivingEntity zombie = mob(6, 20);
        swingAt(110);
        // The target starts at 20 and the wave leaves it at 5. The explode mark then finishes it
        // within the next 40 ticks.
        assertEquals(5, zombie.getHealth());
        assertEquals(2, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertTrue(zombie.hasEffect(GenericHenshinMod.FAIZ_EXPLODE_MARK));
        assertEquals(225, meter(), 1);
        run("tick 40");
        assertTrue(zombie.isDeadOrDying());
    }

    @Test
    void waveHitOnItsLastTickStillLandsAndIsCreditedToThePlayer() {
        henshin("faiz_driver");
        // Reached on the wave's 12th and last tick only.
        LivingEntity zombie = mob(15, 20);
        // Health falling from 20 to 5 shows the wave landed, and the last-hurt check confirms the
        // player gets the credit for it.
        swingAt(160);
        run("tick 10");
        assertEquals(5, zombie.getHealth());
        assertEquals(player, zombie.getLastHurtByMob());
    }

    @Test
    void swordHitSendsTheWaveOncePerCooldown() {
        henshin("faiz_driver");
        LivingEntity zombie = mob(2, 100);
        run("hold kamenridercraft:faiz_edge", "left", "tick 30");
        // The sword hit together with the wave takes 100 down to 84. The second click falls inside
        // the cooldown and takes only 1 more, 84 to 83, so no second wave went out and the meter
        // shows one wave's cost.
        assertEquals(84, zombie.getHealth());
        run("left", "tick 20");
        assertEquals(83, zombie.getHealth());
        assertEquals(225, meter(), 2);
    }

    @Test
    void comboFirstHitStabsAndDrawsThePhi() {
        henshin("faiz_driver");
        LivingEntity zombie = mob(2, 100);
        run("left", "tick 5");
        // The slowdown and the phi particles both appear within 5 ticks of the first empty-hand
        // click, before the stab's damage lands.
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(game.client.particleEngine.count(FaizCombatParticles.FAIZ_PHI.get()) > 0);
        // The stab's 10 lands 12 ticks after its hit, on top of the punch's few.
        run("tick 12");
        assertEquals(85, zombie.getHealth(), 5);
        assertEquals(225, meter(), 1);
    }

    @Test
    void swordSkillsNeedFaizAndMeter() {
        henshin("kaixa_driver");
        LivingEntity zombie = mob(6, 100);
        // Kaixa's belt sends no wave, so the 100-health target is untouched.
        swingAt(120);
        assertEquals(100, zombie.getHealth());
        freshPlayer();
        henshin("faiz_driver");
        zombie = mob(6, 100);
        // At 70 the meter is too low for the wave: the swing does nothing and the meter stays at
        // 70, within 3.
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(70);
        swingAt(130);
        assertEquals(100, zombie.getHealth());
        assertEquals(70, meter(), 3);
    }

    /** The client spaces empty swings 5 player ticks apart, counted on whichever player swung last: one tick each. */
    private void swingAt(int tick) { run("hold kamenridercraft:faiz_edge", "tick " + (tick - player.tickCount), "left", "tick 20"); }
}
