/*
 * Tests form weapons: the save key binds the held items to the current form, stored in
 * weapon_mappings.json under the config directory and as per-player entries in the world's
 * form_weapons.json. Bound weapons leave when the armor or belt does and come back with the armor;
 * a dropped weapon is recalled rather than duplicated, and an offhand weapon returns to the
 * offhand after a relog. A destroyed weapon is listed in broken_weapons.json under the belt's
 * serial until a fresh one is held at henshin. Files are written after a save delay, so tests tick
 * 41 before reading them.
 */
package com.example.generichenshin.service;

import static com.example.generichenshin.service.HenshinTest.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class WeaponTest extends GameTest {
    private static JsonObject json(Path file) throws IOException { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    private long formWeaponEntries() throws IOException {
        Path file = game.server.getWorldPath(LevelResource.ROOT).resolve("generic_henshin/form_weapons.json");
        // Counts this player's entries in form_weapons.json, whose keys start with the player's
        // UUID and a bar.
        return json(file).keySet().stream().filter(k -> k.startsWith(player.getUUID() + "|")).count();
    }

    @Test
    void saveKeyMakesTheHeldItemsTheFormsWeaponsAndEmptyHandsClearThem() throws IOException {
        Path mappings = configDir().resolve("generic_henshin/weapon_mappings.json");
        run("wear kamenridercraft:lost_driver", "press henshin", "hold minecraft:iron_sword", "hold minecraft:stick off");
        // The main-hand item is listed before the offhand one, and the form is named by its item
        // id.
        assertShown(run("press save_weapon"), "Weapons saved for item.kamenridercraft.joker_memory: minecraft:iron_sword,minecraft:stick");
        run("tick 41"); // the files are written after their save delay
        assertEquals("[\"minecraft:iron_sword\",\"minecraft:stick\"]", json(mappings).get("kamenridercraft:joker_memory").toString());
        // Two entries, one for each saved hand.
        assertEquals(2, formWeaponEntries());

        assertShown(run("hold nothing", "hold nothing off", "press save_weapon"), "Weapons cleared for item.kamenridercraft.joker_memory");
        run("tick 41");
        assertNull(json(mappings).get("kamenridercraft:joker_memory"));
        assertEquals(0, formWeaponEntries());
    }

    @Test
    void formWeaponsLeaveWithTheArmorOrBeltAndComeBackWithTheArmor() {
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 2");
        assertEquals(item("kamenridercraft:handle_sword"), slot(EquipmentSlot.MAINHAND).getItem());
        // Taking the helmet off empties the main hand, since the weapon leaves with the armor.
        run("wear minecraft:air head", "tick 2");
        assertTrue(slot(EquipmentSlot.MAINHAND).isEmpty());
        run("wear kamenridercraft:drive_helmet head", "tick 2");
        assertEquals(item("kamenridercraft:handle_sword"), slot(EquipmentSlot.MAINHAND).getItem());
        // Switching to another belt must not leave Drive's sword behind in the inventory.
        run("wear kamenridercraft:lost_driver", "tick 2");
        assertEquals(0, player.getInventory().countItem(item("kamenridercraft:handle_sword")));
    }

    @Test
    void aDroppedWeaponIsRecalledAndNotSummonedAgain() {
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 2");
        // Drops one sword from the hand as an item entity.
        player.drop(slot(EquipmentSlot.MAINHAND).split(1), false);
        run("press henshin", "press henshin");
        assertEquals(1, player.getInventory().countItem(item("kamenridercraft:handle_sword")));
        // After leaving and coming back, exactly one sword is held and no item entity remains
        // within 16 blocks, so the dropped one was recalled instead of a new one being summoned.
        assertTrue(player.serverLevel().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(16)).isEmpty());
    }

    @Test
    void anOffhandWeaponStaysInTheOffhandAfterARelog() {
        // The relog between saving and the presses checks that the saved hand survives it.
        run("wear kamenridercraft:lost_driver", "press henshin", "hold minecraft:stick off", "press save_weapon",
                "relog", "press henshin", "press henshin");
        assertTrue(slot(EquipmentSlot.MAINHAND).isEmpty());
        assertEquals(item("minecraft:stick"), slot(EquipmentSlot.OFFHAND).getItem());
        assertEquals(1, player.getInventory().countItem(item("minecraft:stick")));
        // Clears the mapping by saving with empty hands.
        run("hold nothing off", "press save_weapon");
    }

    @Test
    void aDestroyedWeaponIsMarkedBrokenUntilAFreshOneIsBound() throws IOException {
        Path broken = configDir().resolve("generic_henshin/broken_weapons.json");
        run("wear kamenridercraft:drive_driver", "press henshin");
        // The belt's serial is the key under which broken weapons are listed.
        String serial = KrcCompat.ensureBeltSerial(slot(EquipmentSlot.FEET));
        // Damage 499 leaves the sword one hit from breaking, as the empty hand after the attack
        // shows.
        slot(EquipmentSlot.MAINHAND).setDamageValue(499);
        run("spawn minecraft:zombie 2", "left", "tick 41");
        assertTrue(slot(EquipmentSlot.MAINHAND).isEmpty());
        assertEquals("[\"kamenridercraft:handle_sword\"]", json(broken).get(serial).toString());
        // Out and back in: the broken weapon is not summoned again.
        run("press henshin", "press henshin");
        assertEquals(0, player.getInventory().countItem(item("kamenridercraft:handle_sword")));
        // A fresh one held at the next henshin is bound in its place, and leaves with the armor.
        run("hold kamenridercraft:handle_sword", "press henshin", "press henshin", "tick 41");
        assertFalse(json(broken).has(serial));
        run("press henshin");
        // The newly bound sword leaves with the armor on the next press.
        assertTrue(slot(EquipmentSlot.MAINHAND).isEmpty());
    }
}
