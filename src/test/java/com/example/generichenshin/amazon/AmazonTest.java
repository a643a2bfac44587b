/*
 * Drives the Amazon drivers through scripted game input and checks the henshin aura, the two
 * skills, and what a defeat does to each driver. Each test chains run commands on the test player:
 * wear a driver, press henshin, then tick long enough for the transformation to settle before any
 * skill key is pressed. This order matters because the assertions read health, meter and animation
 * values that depend on timing.
 */
package com.example.generichenshin.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;
import com.kelco.kamenridercraft.effects.EffectCore;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class AmazonTest extends GameTest {
    @Test
    void henshinBurstsAnAuraThatPushesMobsAway() {
        // The zombie is spawned before henshin, so the aura's burst can push it beyond 4 blocks.
        LivingEntity zombie = mob(3, 20);
        run("wear kamenridercraft:amazons_driver_alpha", "press henshin", "tick 40");
        // Exactly one aura entity must exist within the player's box grown by 4 in every
        // direction.
        assertEquals(1, player.serverLevel().getEntitiesOfClass(AmazonAuraEntity.class, player.getBoundingBox().inflate(4)).size());
        assertTrue(zombie.distanceTo(player) > 4);
    }

    @Test
    void punchCarriesAndPoisonsTheTargetAndTheKickBlowsUpALowOne() {
        run("wear kamenridercraft:amazons_driver_alpha", "press henshin", "tick 100");
        LivingEntity zombie = mob(3, 100);
        run("press punch", "tick");
        assertEquals("generic_henshin:amazon_jn1", anim());
        run("tick 10");
        // A health between 75 and 85 on a 100-health mob means the punch took 15 to 25.
        assertTrue(zombie.getHealth() > 75 && zombie.getHealth() <= 85);
        // An amplifier of 2 is the third poison level.
        assertEquals(2, zombie.getEffect(MobEffects.POISON).getAmplifier());
        assertTrue(zombie.distanceTo(player) < 1.5);
        run("tick 100");
        zombie = mob(20, 100);
        zombie.setHealth(50);
        run("press kick", "tick");
        assertEquals("generic_henshin:amazon_jn2", anim());
        // Ticks one at a time, up to 80, until the health leaves 50, so the checks run right after
        // the hit lands rather than after a fixed wait.
        for (int t = 0; t < 80 && zombie.getHealth() == 50; t++) run("tick");
        // A health of 25 or less means the kick took at least half of the 50.
        assertTrue(zombie.getHealth() <= 25);
        assertTrue(zombie.hasEffect(EffectCore.EXPLODE));
        // After the punch and the kick have both fired, the meter reads 50, within 1.
        assertEquals(50, meter(), 1);
    }

    @Test
    void skillsShareOneCooldownNeedMeterAndTheKickNeedsGround() {
        run("wear kamenridercraft:amazons_driver_alpha", "press henshin", "tick 100", "press punch", "tick 5", "press kick", "tick 30");
        // The kick is pressed while the punch's cooldown runs. The meter then reads 200, within 1,
        // against 50 when both skills fire.
        assertEquals(200, meter(), 1);
        assertTrue(player.onGround());
        // Space is held for 3 ticks so the kick is pressed mid-jump and must not fire. The meter
        // stays at 200, within 2.
        run("tick 80", "keydown space", "tick 3", "keyup space", "press kick", "tick 30");
        assertEquals(200, meter(), 2);
        // With the meter's base lowered to 120 the kick is refused, and anim reports the string
        // null because no animation starts.
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(120);
        assertTrue(run("press kick", "tick").contains("[action bar] Not enough energy"));
        assertEquals("null", anim());
    }

    @Test
    void aDefeatSendsTheAlphaDriverToItsOriginFormButTheNeoDriverOutOfArmor() {
        run("wear kamenridercraft:amazons_driver_alpha", "press henshin", "tick 100", "hurt 100", "tick 20");
        // After a defeat with the Alpha driver, the form item that the feet slot reports at index
        // 1 is the cell vial, while the helmet stays on.
        assertEquals("kamenridercraft:alpha_amazon_cell_vial", KrcCompat.getFormItemId(slot(EquipmentSlot.FEET), 1));
        assertEquals(item("kamenridercraft:amazon_alpha_helmet"), slot(EquipmentSlot.HEAD).getItem());
        assertEquals(2, player.getEffect(EffectCore.PUNCH).getAmplifier());
        // The player is reset so the Neo driver case starts without any Alpha state.
        freshPlayer();
        run("wear kamenridercraft:neo_amazons_driver_neo", "press henshin", "tick 100", "hurt 100", "tick 20");
        assertTrue(slot(EquipmentSlot.HEAD).isEmpty());
    }
}
