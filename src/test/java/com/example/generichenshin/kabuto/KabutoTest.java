/*
 * Checks Kabuto's henshin, zecter handling, kunai switching and bullet-time punch. The tests drive
 * the player through run commands, then read equipment slots, the inventory, zecter entities near
 * the player and the level's time scale from TimeclockCompat. zecters() counts KabutoZecterEntity
 * instances within 8 blocks of the player's box. This lets the henshin test see the zecter appear
 * and then be gone once it reaches the hand.
 */
package com.example.generichenshin.kabuto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class KabutoTest extends GameTest {
    @Test
    void henshinCallsTheZecterThatOrbitsIntoTheHand() {
        LivingEntity zombie = (LivingEntity) game.spawn("minecraft:zombie", 2);
        run("hold minecraft:stick", "wear kamenridercraft:kabuto_rider_belt", "press henshin", "tick 4");
        // Four ticks in, one zecter entity is flying. Fourteen ticks later it has become the
        // zecter item in the main hand, and it has already hurt the nearby zombie on the way.
        assertEquals(1, zecters());
        run("tick 14");
        assertEquals(0, zecters());
        assertEquals(GenericHenshinMod.KABUTO_ZECTER_ITEM.get(), slot(EquipmentSlot.MAINHAND).getItem());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        run("tick 40");
        // After 40 more ticks the armor is on and the stick held before henshin is back in the
        // hand.
        assertEquals(item("kamenridercraft:kabuto_helmet"), slot(EquipmentSlot.HEAD).getItem());
        assertEquals(item("minecraft:stick"), slot(EquipmentSlot.MAINHAND).getItem());
        // Gatack's zecter is its own.
        freshPlayer();
        run("wear kamenridercraft:gatack_rider_belt", "press henshin", "tick 18");
        // Eighteen ticks after the press, the hand holds the gatack_zecter item rather than
        // Kabuto's.
        assertEquals(item("kamenridercraft:gatack_zecter"), slot(EquipmentSlot.MAINHAND).getItem());
    }

    @Test
    void anItemPutInTheHandDuringTheLockStaysAndTheStickGoesWhereTheZecterWent() {
        run("hold minecraft:stick", "wear kamenridercraft:kabuto_rider_belt", "press henshin", "tick 20");
        // The player moves the zecter to slot 5 and puts an apple in the hand.
        player.getInventory().setItem(5, slot(EquipmentSlot.MAINHAND));
        run("hold minecraft:apple", "tick 40");
        // The returned stick goes to the zecter's slot instead of displacing the item now in the
        // hand.
        assertEquals(item("minecraft:apple"), slot(EquipmentSlot.MAINHAND).getItem());
        assertEquals(item("minecraft:stick"), player.getInventory().getItem(5).getItem());
    }

    @Test
    void sneakUseSwitchesTheKunaiBothWays() {
        run("hold kamenridercraft:zect_kunai", "use");
        // A plain use leaves the zect kunai as it is. Only the kabuto kunai switches, with shift
        // held, and a second sneak use switches it back.
        assertEquals(item("kamenridercraft:zect_kunai"), slot(EquipmentSlot.MAINHAND).getItem());
        run("hold kamenridercraft:kabuto_kunai", "keydown shift", "tick", "use");
        assertEquals(item("kamenridercraft:kabuto_kunai_kunai"), slot(EquipmentSlot.MAINHAND).getItem());
        run("use", "keyup shift");
        assertEquals(item("kamenridercraft:kabuto_kunai"), slot(EquipmentSlot.MAINHAND).getItem());
    }

    @Test
    void punchKeySlowsTheWorldForTheBulletTime() {
        run("wear kamenridercraft:kabuto_rider_belt", "press henshin", "tick 60", "press punch", "tick");
        // The world's time scale is 0.2 while bullet time runs. After 140 more ticks it returns to
        // 1.0 and time is not left paused.
        assertEquals(0.2F, TimeclockCompat.getTimeScale(player.level()));
        // Pressed again while it runs: swallowed, no KRC punch.
        run("press punch", "tick 2");
        // An empty used-ability name shows that KRC did not run its own punch for the swallowed
        // press.
        assertEquals("", KrcCompat.getUsedAbility(player));
        run("tick 140");
        assertEquals(1.0F, TimeclockCompat.getTimeScale(player.level()));
        assertFalse(TimeclockCompat.isTimePaused(player.level()));
    }

    private int zecters() {
        return player.serverLevel().getEntitiesOfClass(KabutoZecterEntity.class, player.getBoundingBox().inflate(8)).size();
    }
}
