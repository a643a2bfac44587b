package com.example.generichenshin.zio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class ZioTest extends GameTest {
    @Test
    void kickKeyLeapsIntoTheTargetAndRefundsOnLanding() {
        henshin();
        LivingEntity zombie = (LivingEntity) game.spawn("minecraft:zombie", 28);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        zombie.setHealth(100);
        run("press kick", "tick");
        assertEquals(150, meter());
        assertTrue(ZioKickController.isActive(player.getUUID()));
        run("tick 70");
        // 5 + the fall distance.
        assertTrue(zombie.getHealth() <= 95, "health " + zombie.getHealth());
        run("tick 30");
        assertFalse(ZioKickController.isActive(player.getUUID()));
        assertEquals(250, meter(), 1);
    }

    @Test
    void punchKeyStopsTimeWithTheHudIconUntilItRunsOut() {
        henshin();
        // The HUD polls every few of the player's ticks, counted from its last frame (drawn here, not in
        // another test).
        run("hud", "press punch", "tick");
        assertTrue(TimeclockCompat.isTimePaused(player.level()));
        assertTrue(run("tick 20", "hud").stream().anyMatch(l -> l.contains("kamenridercraft:textures/item/zi_o_ridewatch.png")));
        // A second press during the stop is swallowed.
        run("press punch", "tick 2");
        assertEquals(300, meter());
        run("tick 80");
        assertFalse(TimeclockCompat.isTimePaused(player.level()));
        assertFalse(run("tick 20", "hud").stream().anyMatch(l -> l.contains("zi_o_ridewatch")));
        // On its cooldown the key goes on to KRC's rider punch.
        run("press punch", "tick 2");
        assertFalse(TimeclockCompat.isTimePaused(player.level()));
        assertEquals("rider_punch", KrcCompat.getUsedAbility(player));
    }

    @Test
    void kickNeedsItsMeterAndTimeStopNeedsZiO() {
        henshin();
        // Short of the kick's 150 the key goes on to KRC's own rider kick.
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(120);
        run("press kick", "tick");
        assertFalse(ZioKickController.isActive(player.getUUID()));
        assertEquals("rider_kick", KrcCompat.getUsedAbility(player));
        freshPlayer();
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 5", "press punch", "tick 2");
        assertFalse(TimeclockCompat.isTimePaused(player.level()));
        assertEquals("rider_punch", KrcCompat.getUsedAbility(player));
    }

    private void henshin() { run("wear kamenridercraft:ziku_driver", "press henshin", "tick 100"); }
}
