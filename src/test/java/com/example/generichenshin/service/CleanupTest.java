/*
 * Checks that a Decade henshin cut short by logout or death gives the hand back and clears
 * DecadeHenshinController's sequence. It also checks that a belt carried over a respawn still
 * restores its stored armor. midHenshin() expects the decadriver to be worn already.
 * assertCleared() checks that the stick is back in the hand and the sequence is inactive.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.decade.DecadeHenshinController;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CleanupTest extends GameTest {
    /** Decade's henshin puts its card in the hand until the sequence ends. */
    private ServerPlayer midHenshin() {
        run("hold minecraft:stick", "press henshin", "tick 10");
        assertEquals(item("kamenridercraft:decade_card"), slot(EquipmentSlot.MAINHAND).getItem());
        return player;
    }

    private void assertCleared(ServerPlayer p) {
        assertEquals(Items.STICK, p.getMainHandItem().getItem());
        assertFalse(DecadeHenshinController.isActive(p.getUUID()));
    }

    @Test
    void logoutRestoresTheHandAndClearsTheSequence() {
        run("wear kamenridercraft:decadriver");
        ServerPlayer old = midHenshin();
        // The ServerPlayer from before the relog is kept, so the check is made on the one that was
        // mid-sequence.
        run("relog");
        assertCleared(old);
    }

    @Test
    void deathClearsTheSequenceAndRespawnKeepsTheStoredArmor() {
        run("wear kamenridercraft:decadriver", "press henshin", "tick 100", "press henshin", "tick 5");
        // The second henshin press, 5 ticks in, has taken the armor off, leaving the head slot
        // empty.
        assertTrue(slot(EquipmentSlot.HEAD).isEmpty());
        ServerPlayer old = midHenshin();
        run("hurt 100", "tick 1");
        assertTrue(old.isDeadOrDying());
        assertCleared(old);
        // The belt is copied off the dead player before the respawn, so the stored set travels
        // with it.
        ItemStack belt = old.getItemBySlot(EquipmentSlot.FEET).copy();
        run("respawn");
        // Picked up again, the same belt brings the stored set back.
        player.setItemSlot(EquipmentSlot.FEET, belt);
        run("press henshin", "tick 100");
        assertEquals(item("kamenridercraft:decade_helmet"), slot(EquipmentSlot.HEAD).getItem());
        assertEquals(item("kamenridercraft:decade_leggings"), slot(EquipmentSlot.LEGS).getItem());
    }
}
