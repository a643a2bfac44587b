/*
 * Drives the henshin key through GameTest's scripted run commands and checks which armor, weapon
 * and held items end up in the player's slots and inventory, and which refusal lines are shown.
 * Each test works on the shared player, so later presses act on the state earlier ones left:
 * transforming, storing the worn set, and bringing it back are successive presses of the same key.
 * assertShown is static so WeaponTest can import it for its own message checks.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.generichenshin.GameTest;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class HenshinTest extends GameTest {
    /**
     * Passes if any shown line contains the text as a substring, so a longer line such as one
     * naming the item after the prefix still matches; on failure the message lists every shown
     * line.
     */
    static void assertShown(List<String> shown, String text) {
        assertTrue(shown.stream().anyMatch(l -> l.contains(text)), "expected \"" + text + "\" in " + shown);
    }

    @Test
    void henshinKeySummonsTheBeltsArmor() {
        // Arcle's sequence puts the helmet on at about tick 60 (see RiderHenshinTest), so 100
        // ticks leaves room for the whole sequence to finish before the slots are read.
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        assertEquals(item("kamenridercraft:kuuga_helmet"), slot(EquipmentSlot.HEAD).getItem());
        assertEquals(item("kamenridercraft:kuuga_chestplate"), slot(EquipmentSlot.CHEST).getItem());
        assertEquals(item("kamenridercraft:kuuga_leggings"), slot(EquipmentSlot.LEGS).getItem());
        // A press that restarts a running sequence gives the held item back before the new one takes it.
        freshPlayer();
        // Decadriver swaps its card prop into the hand during its sequence; whatever the repeated
        // presses do to the armor, the stick held before the first press must be in the main hand
        // at the end.
        run("hold minecraft:stick", "wear kamenridercraft:decadriver", "press henshin", "tick 100", "press henshin",
                "press henshin", "tick 5", "press henshin", "tick 100");
        assertEquals(item("minecraft:stick"), slot(EquipmentSlot.MAINHAND).getItem());
    }

    @Test
    void firstHenshinWithoutSequenceTakesArmorFromTheInventoryAndGivesTheFormsWeapon() {
        // No tick is needed here: Drive has no sequence, so the armor is on right after the press.
        run("wear kamenridercraft:drive_driver", "give kamenridercraft:drive_helmet", "press henshin");
        assertEquals(item("kamenridercraft:drive_helmet"), slot(EquipmentSlot.HEAD).getItem());
        // Inventory.countItem also counts the armor slots, so a count of one means the given
        // helmet itself moved to the head rather than a second copy being made.
        assertEquals(1, player.getInventory().countItem(item("kamenridercraft:drive_helmet")), "the worn one only");
        assertEquals(item("kamenridercraft:drive_chestplate"), slot(EquipmentSlot.CHEST).getItem());
        assertEquals(item("kamenridercraft:drive_leggings"), slot(EquipmentSlot.LEGS).getItem());
        assertEquals(item("kamenridercraft:handle_sword"), slot(EquipmentSlot.MAINHAND).getItem());
    }

    @Test
    void henshinRefusals() {
        assertShown(run("press henshin"), "Wear a rider belt on your feet first");
        // The worn Kuuga helmet blocks Joker's helmet, and the refusal names the piece that could
        // not go on.
        assertShown(run("wear kamenridercraft:lost_driver", "wear kamenridercraft:kuuga_helmet head", "press henshin"),
                "An armor slot is taken; cannot equip item.kamenridercraft.joker_helmet");
        // The empty chest slot shows that the refusal happens before any piece is equipped, so no
        // partial set is left on.
        assertTrue(slot(EquipmentSlot.CHEST).isEmpty());
        // A form switch equips only from the inventory.
        assertShown(run("wear minecraft:air head", "/generic_henshin next"), "Missing armor: item.kamenridercraft.joker_helmet");
    }

    @Test
    void henshinInFullArmorStoresTheSetAndTheNextBringsItBack() {
        // The first press transforms into Joker; the iron sword is then saved as that form's
        // weapon.
        run("wear kamenridercraft:lost_driver", "press henshin", "hold minecraft:iron_sword", "press save_weapon");
        // The custom name marks this exact helmet stack, so its return can be told apart from a
        // freshly made copy.
        slot(EquipmentSlot.HEAD).set(DataComponents.CUSTOM_NAME, Component.literal("mine"));
        run("press henshin");
        for (EquipmentSlot s : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.MAINHAND)) assertTrue(slot(s).isEmpty(), s.getName());
        // A zero count shows that the stored set is held apart from the inventory, not moved into
        // it.
        assertEquals(0, player.getInventory().countItem(item("kamenridercraft:joker_helmet")));
        run("press henshin");
        // The name "mine" surviving proves that the stored stack itself came back, along with the
        // saved sword.
        assertEquals("mine", slot(EquipmentSlot.HEAD).getHoverName().getString());
        assertEquals(item("minecraft:iron_sword"), slot(EquipmentSlot.MAINHAND).getItem());
        // With a piece off, the stored set fills the gap and the worn pieces stay as they are.
        slot(EquipmentSlot.HEAD).set(DataComponents.CUSTOM_NAME, Component.literal("worn"));
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        run("press henshin");
        assertEquals("worn", slot(EquipmentSlot.HEAD).getHoverName().getString());
        assertEquals(item("kamenridercraft:joker_chestplate"), slot(EquipmentSlot.CHEST).getItem());
        // Clears the weapon mapping saved at the start by saving with empty hands, the same path
        // WeaponTest checks for clearing.
        run("hold nothing", "press save_weapon");
    }

    @Test
    void withoutAStoredSetTheReturnEquipsFromTheInventory() {
        // Three presses: transform, store the full set, and bring it back.
        run("wear kamenridercraft:lost_driver", "press henshin", "press henshin", "press henshin");
        // The returned set is no longer fully worn: its stored copy is dropped.
        run("wear minecraft:air head", "tick 45");
        // With the stored copy gone and no Joker pieces in the inventory, the return has nothing
        // to equip and is refused with this message.
        assertShown(run("press henshin"), "The full armor set is neither stored nor in your inventory");
        // The Kuuga helmet on the head is a foreign piece; the return takes the Joker helmet from
        // the inventory and puts the Kuuga helmet back into it.
        run("give kamenridercraft:joker_helmet", "wear kamenridercraft:kuuga_helmet head", "press henshin");
        assertEquals(item("kamenridercraft:joker_helmet"), slot(EquipmentSlot.HEAD).getItem());
        assertEquals(1, player.getInventory().countItem(item("kamenridercraft:joker_helmet")), "the worn one only");
        assertEquals(1, player.getInventory().countItem(item("kamenridercraft:kuuga_helmet")), "the other helmet went back");
    }
}
