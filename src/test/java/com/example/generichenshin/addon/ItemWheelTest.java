/*
 * Drives the item wheel through GameTest's launcher actions: most tests transform into Kuuga with
 * the arcle belt and open the wheel, then press wheel buttons by their label and check the
 * returned action-bar lines, the hand and belt slots, the HUD text and the saved file. A
 * damageable item saved to the wheel leaves the hand and is summoned and recalled with its wear
 * kept, a plain form item stays in the hand and is applied to the belt from the wheel, and a
 * summoned vehicle is tagged with its owner. The wheel is closed with esc after every test.
 */
package com.example.generichenshin.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ItemWheelTest extends GameTest {
    /**
     * The entry label and the action-bar messages carry this translation key itself, not a
     * translated name.
     */
    private static final String SWORD = "item.kamenridercraft.titan_sword";

    /** Kuuga transformed, the wheel open. */
    private void openWheel() {
        // The 100 ticks wait out the henshin sequence before the wheel key is pressed.
        run("wear kamenridercraft:arcle", "press henshin", "tick 100", "press item_wheel", "tick 2");
    }

    @AfterEach
    void closeWheel() { run("press esc"); }

    /**
     * One tick after the press lets the reply arrive, so the list holds the press echo first and
     * then any action-bar line.
     */
    private List<String> button(String label) { return run("button " + label, "tick 1"); }

    /**
     * Reads the remaining penalty_cooldown duration; if the player has no such effect, getEffect
     * gives null and this throws.
     */
    private int cooldownLeft() {
        return player.getEffect(BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse("generic_henshin:penalty_cooldown")).get()).getDuration();
    }

    @Test
    void savedWeaponIsBoundThenSummonedAndRecalled() throws Exception {
        openWheel();
        run("hold kamenridercraft:titan_sword");
        assertEquals(List.of("pressed Save held item", "[action bar] Bound to the wheel: " + SWORD), button("Save held item"));
        assertTrue(slot(EquipmentSlot.MAINHAND).isEmpty(), "a damageable item leaves the hand");
        assertTrue(run("hud").stream().anyMatch(l -> l.startsWith("text \"" + SWORD + "\"")), "the client got the entry");

        assertTrue(button(SWORD).contains("[action bar] Summoned: " + SWORD));
        // Wear set on the summoned copy must come back on the next summon, so a recall stores the
        // stack itself, not just its item id.
        slot(EquipmentSlot.MAINHAND).setDamageValue(7);
        assertTrue(button(SWORD).contains("[action bar] Recalled: " + SWORD));
        assertTrue(slot(EquipmentSlot.MAINHAND).isEmpty());
        button(SWORD);
        assertEquals(7, slot(EquipmentSlot.MAINHAND).getDamageValue(), "the recalled copy kept its wear");

        // The save file under the world root is read only after 45 ticks; its itemId field must
        // name the bound sword.
        run("tick 45");
        var file = game.server.getWorldPath(LevelResource.ROOT).resolve("generic_henshin_item_wheel/items.json");
        assertTrue(Files.readString(file).contains("\"itemId\": \"kamenridercraft:titan_sword\""));
        // The entry is the player's own: it is on the wheel after a relog.
        run("press esc", "relog", "press item_wheel", "tick 2");
        assertTrue(run("hud").stream().anyMatch(l -> l.startsWith("text \"" + SWORD + "\"")));
    }

    @Test
    void aRecalledBoundItemGoesBackIntoItsOwnEntry() {
        openWheel();
        run("hold kamenridercraft:titan_sword");
        button("Save held item");
        run("hold minecraft:iron_sword");
        button("Save held item");
        // The sword is summoned here, so pressing the iron sword's entry next recalls the sword
        // instead of summoning the other item.
        button(SWORD);
        // Another slot of the form recalls the sword, into the sword's own entry.
        assertTrue(button("item.minecraft.iron_sword").contains("[action bar] Recalled: " + SWORD));
        // The exact HUD line, with its position and white colour, shows the iron sword entry is
        // still drawn.
        assertTrue(run("hud").contains("text \"item.minecraft.iron_sword\" at (165,58) color #FFFFFFFF"), "the other entry is kept");
    }

    @Test
    void plainEntryIsUsedFromTheWheelOnItsCooldownAndCanBeDeleted() {
        openWheel();
        run("hold kamenridercraft:kuuga_dragon");
        button("Save held item");
        assertEquals(item("kamenridercraft:kuuga_dragon"), slot(EquipmentSlot.MAINHAND).getItem(), "a plain item stays in the hand");
        run("hold nothing");
        button("item.kamenridercraft.kuuga_dragon");
        // Index 1 of the worn belt now holds kuuga_dragon, so the wheel applied the form item to
        // the belt.
        assertEquals(item("kamenridercraft:kuuga_dragon"), RiderDriverItem.getFormItem(slot(EquipmentSlot.FEET), 1), "the form item was used");
        assertTrue(slot(EquipmentSlot.MAINHAND).isEmpty(), "the hand is given back");
        // The cooldown left is taken before 5 ticks pass; after another use it must be lower, so
        // that use did not restart the cooldown.
        int left = cooldownLeft();
        run("tick 5");
        button("item.kamenridercraft.kuuga_dragon");
        assertTrue(cooldownLeft() < left, "a use on the entry's cooldown does nothing");

        assertEquals(List.of("pressed Delete chosen", "[action bar] Wheel entry deleted"), button("Delete chosen"));
        assertFalse(run("hud").stream().anyMatch(l -> l.contains("kuuga_dragon\"")));
    }

    @Test
    void savingIsRefusedWithoutAFormOrWithAnEmptyHand() {
        // No belt is worn yet, so the first refusal is for the missing form; after the arcle is
        // worn without a henshin, the refusal is for the empty hand instead.
        run("press item_wheel", "tick 2", "hold minecraft:stick");
        assertTrue(button("Save held item").contains("[action bar] Wear a rider belt with a form first"));
        run("wear kamenridercraft:arcle", "hold nothing");
        assertTrue(button("Save held item").contains("[action bar] Hold an item to save it"));
    }

    @Test
    void vehicleFromTheWheelIsOwnedAndDropsNothing() {
        openWheel();
        run("hold kamenridercraft:beat_chaser");
        button("Save held item");
        run("hold nothing");
        button("item.kamenridercraft.beat_chaser");
        // Uses of one vehicle entry alternate: the first spawns a bike, the second recalls it, the
        // third spawns it again.
        assertEquals(1, bikes().size());
        button("item.kamenridercraft.beat_chaser");
        assertTrue(bikes().isEmpty(), "the next use recalls it");
        button("item.kamenridercraft.beat_chaser");
        LivingEntity bike = bikes().get(0);
        // The owner tag is the player's UUID string in the bike's persistent data.
        assertEquals(player.getUUID().toString(), bike.getPersistentData().getString("gh_vehicle_owner"));
        // 100 damage kills the bike, and two ticks let its death and any drop happen before
        // counting.
        bike.hurt(player.damageSources().playerAttack(player), 100);
        run("tick 2");
        assertTrue(bikes().isEmpty());
        assertEquals(0, drops(), "an owned bike drops nothing");

        // A bike spawned directly carries no owner tag, so it is the contrasting case that does
        // drop its item.
        LivingEntity wild = (LivingEntity) game.spawn("kamenridercraft:beat_chaser", 6);
        wild.hurt(player.damageSources().playerAttack(player), 100);
        run("tick 2");
        assertEquals(1, drops(), "a bike nobody owns drops its item");
    }

    /**
     * Counts living entities within 16 blocks whose registry path is beat_chaser.
     */
    private List<LivingEntity> bikes() {
        return player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16),
                e -> e.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("beat_chaser"));
    }

    /**
     * Every item entity in the box counts, not only bike items.
     */
    private int drops() { return player.serverLevel().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(16), e -> true).size(); }
}
