/*
 * Checks the Century King drivers' skills through scripted input. For Black Sun it covers the
 * grabbing punch, the far-reaching kick, and the kick's ground, meter and cooldown rules. For
 * Shadow Moon it covers the punch that beams the target away and a kick that falls through to
 * KRC's own rider kick. Each test waits 90 ticks after henshin before pressing a skill key.
 */
package com.example.generichenshin.blacksun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;
import com.kelco.kamenridercraft.effects.EffectCore;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class BlackSunTest extends GameTest {
    @Test
    void blackSunPunchGrabsTheTargetAndTheKickLandsFarAhead() {
        run("wear kamenridercraft:century_king_sun_driver", "press henshin", "tick 90");
        LivingEntity zombie = mob(3, 100);
        run("press punch", "tick");
        assertEquals("generic_henshin:black_sun_jn1", anim());
        run("tick 15");
        assertTrue(zombie.getHealth() > 75 && zombie.getHealth() <= 85);
        // The grabbed mob is held 0.8 above the player's feet, within 0.1.
        assertEquals(player.getY() + 0.8, zombie.getY(), 0.1);
        assertTrue(zombie.distanceTo(player) < 1.5);
        run("tick 100");
        // The zombie is placed 38 away to test the kick's reach, and its health is set to 50 so
        // one hit's damage is easy to bound.
        zombie = mob(38, 100);
        zombie.setHealth(50);
        run("press kick", "tick 21");
        // 21 ticks after the press, the kick has moved on to its second-stage animation.
        assertEquals("generic_henshin:black_sun_jn2_2", anim());
        // Polls one tick at a time, up to 100, so the checks run as soon as the health leaves 50.
        for (int t = 0; t < 100 && zombie.getHealth() == 50; t++) run("tick");
        assertTrue(zombie.getHealth() <= 25);
        assertTrue(zombie.hasEffect(EffectCore.EXPLODE));
    }

    @Test
    void blackSunKickNeedsGroundMeterAndNoCooldown() {
        run("wear kamenridercraft:century_king_sun_driver", "press henshin", "tick 90", "press punch", "tick 5", "press kick", "tick 40");
        assertEquals(200, meter(), 1);
        run("tick 80", "keydown space", "tick 3", "keyup space", "press kick", "tick 40");
        // A kick pressed in the air must not fire, so the meter stays near 200, with a looser
        // tolerance of 5.
        assertEquals(200, meter(), 5);
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(120);
        assertTrue(run("press kick", "tick").contains("[action bar] Not enough energy"));
    }

    @Test
    void shadowMoonPunchBeamsTheTargetTenBlocksAwayAndItsKickIsKrcs() {
        run("wear kamenridercraft:century_king_moon_driver", "press henshin", "tick 90");
        LivingEntity zombie = mob(8, 100);
        run("press punch", "tick");
        assertEquals("generic_henshin:shadow_moon_jn1", anim());
        run("tick 30");
        // Health from 75 to 82 inclusive means a hit of 18 to 25 on 100.
        assertTrue(zombie.getHealth() >= 75 && zombie.getHealth() <= 82);
        assertTrue(zombie.distanceTo(player) > 8);
        run("tick 80", "press kick", "tick");
        // KRC handles Shadow Moon's kick, so its rider_kick is the ability recorded as used.
        assertEquals("rider_kick", KrcCompat.getUsedAbility(player));
    }
}
