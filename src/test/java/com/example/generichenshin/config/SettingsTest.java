/*
 * Checks the mod's JSON files: the global settings file is written with defaults and read back
 * after edits, per-world data files are saved after changes and at server stop, and a new save
 * does not inherit them. The per-rider timing file is checked too. Server start is simulated by
 * posting ServerStartingEvent on the NeoForge bus, which writes and loads the settings. Tests that
 * edit config files restore them in finally blocks, so later tests see the original contents.
 */
package com.example.generichenshin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.example.generichenshin.GameTest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kelco.kamenridercraft.effects.EffectCore;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;

class SettingsTest extends GameTest {
    /**
     * Reads the whole file as UTF-8 and parses it as a JSON object; anything other than an object
     * fails the cast.
     */
    private static JsonObject json(Path f) throws Exception {
        return JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void serverStart() { NeoForge.EVENT_BUS.post(new ServerStartingEvent(game.server)); }

    @Test
    void settingsFileIsWrittenWithDefaultsAndAChangedValueIsReadBack() throws Exception {
        Path f = configDir().resolve("generic_henshin/settings.json");
        // Keeps the file's text, or null if there is no file, so the finally block can restore it
        // or delete the copy this test created.
        String before = Files.exists(f) ? Files.readString(f, StandardCharsets.UTF_8) : null;
        try {
            // Deleting the file before server start forces the defaults to be written afresh.
            Files.deleteIfExists(f);
            serverStart();
            JsonObject s = json(f);
            assertTrue(s.get("penaltyEnabled").getAsBoolean() && s.get("replaceFlyWithGlide").getAsBoolean());
            assertEquals(50, s.get("transformLineChance").getAsInt());
            assertEquals(2, s.get("explosionPower").getAsInt());

            // Setting the chance to 100 makes every henshin play a line, so the action bar check
            // below does not depend on chance.
            s.addProperty("transformLineChance", 100);
            s.addProperty("replaceFlyWithGlide", false);
            Files.writeString(f, s.toString(), StandardCharsets.UTF_8);
            serverStart();
            assertFalse(HenshinConfig.isReplaceFlyWithGlideEnabled());
            // Every henshin now plays a transform line, and KRC flying stays flying.
            List<String> shown = run("wear kamenridercraft:drive_driver", "press henshin", "tick 2");
            assertTrue(shown.stream().anyMatch(l -> List.of("[action bar] 变身！", "[action bar] Drive……变身！",
                    "[action bar] 引擎启动！", "[action bar] 正义的加速，开始！").contains(l)), shown.toString());
            // With glide replacement off, a FLYING effect added to the player stays in place.
            player.addEffect(new MobEffectInstance(EffectCore.FLYING, 100, 0));
            assertTrue(player.hasEffect(EffectCore.FLYING));
        } finally {
            if (before != null) Files.writeString(f, before, StandardCharsets.UTF_8);
            else Files.deleteIfExists(f);
            // Reloads the settings so memory matches the restored file.
            HenshinConfig.loadSettings();
        }
    }

    @Test
    void dataFilesAreWrittenAfterChangesAndAtStop() throws Exception {
        Path world = game.server.getWorldPath(LevelResource.ROOT).resolve("generic_henshin");
        String id = player.getUUID().toString();
        // Saves the current weapon, then holds and uses wildshift; the 45 ticks let the form
        // change before the files are read.
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 2", "press save_weapon");
        // A copy is taken because the held stack changes. Its summoned belt serial is the key
        // looked up in broken_weapons.json.
        ItemStack sword = player.getMainHandItem().copy();
        run("hold kamenridercraft:wildshift", "use", "tick 45");
        assertTrue(json(world.resolve("remembered_forms.json")).getAsJsonArray(id).toString().contains("wildshift"));
        // Keys in form_weapons.json begin with the player's UUID.
        assertTrue(json(world.resolve("form_weapons.json")).keySet().stream().anyMatch(k -> k.startsWith(id)));
        assertEquals("[\"kamenridercraft:handle_sword\"]",
                json(configDir().resolve("generic_henshin/weapon_mappings.json")).get("kamenridercraft:speedshift").toString());

        // A weapon destroyed just before the server stops is on disk once it has stopped.
        NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(player, sword, InteractionHand.MAIN_HAND));
        // The stopping event follows the destroy event, so the broken weapon is only checked once
        // the stop has run.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(game.server));
        String serial = com.example.generichenshin.compat.KrcCompat.getSummonedBeltSerial(sword);
        assertEquals("[\"kamenridercraft:handle_sword\"]",
                json(configDir().resolve("generic_henshin/broken_weapons.json")).get(serial).toString());
    }

    @Test
    void aSaveWithoutDataFilesGetsNoneOfTheLastSavesData() throws Exception {
        Path world = game.server.getWorldPath(LevelResource.ROOT).resolve("generic_henshin");
        String last = player.getUUID().toString();
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 2", "press save_weapon", "hold kamenridercraft:wildshift", "use", "tick 45");
        // Deleting both world files and restarting stands for a save with no data. The fresh
        // player's actions must not bring back entries under the previous UUID.
        Files.delete(world.resolve("remembered_forms.json"));
        Files.delete(world.resolve("form_weapons.json"));
        serverStart();
        freshPlayer();
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 2", "press save_weapon", "hold kamenridercraft:wildshift", "use", "tick 45");
        assertFalse(json(world.resolve("remembered_forms.json")).has(last));
        assertTrue(json(world.resolve("form_weapons.json")).keySet().stream().noneMatch(k -> k.startsWith(last)));
    }

    /** The rider timing is read once; this makes the next lookup read the file again. */
    private static void reloadTiming() throws Exception {
        // The field is static, so null is passed as the target, and setAccessible allows writing
        // it whatever its access.
        Field loaded = HenshinTimingConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
    }

    @Test
    void riderTimingFileHoldsEachRidersTimingAndAnEditIsUsed() throws Exception {
        // After a Kuuga henshin, the timing file must hold Kuuga's entry with its animation id,
        // armor time and lock time.
        run("wear kamenridercraft:arcle", "press henshin", "tick 2");
        Path f = configDir().resolve("generic_henshin/henshin_config.json");
        JsonObject root = json(f);
        JsonObject kuuga = root.getAsJsonObject("riders").getAsJsonObject("kuuga");
        assertEquals("kuuga.henshin", kuuga.get("animation_id").getAsString());
        assertEquals(3.0, kuuga.get("armor_appear_seconds").getAsDouble());
        assertEquals(4.25, kuuga.get("lock_seconds").getAsDouble());
        try {
            kuuga.addProperty("armor_appear_seconds", 1.0);
            Files.writeString(f, root.toString(), StandardCharsets.UTF_8);
            reloadTiming();
            freshPlayer();
            // At 20 ticks a second, 25 ticks is past the edited 1.0 second armor time (20 ticks)
            // but short of the original 3.0 (60 ticks), so the helmet shows only if the edit was
            // read.
            run("wear kamenridercraft:arcle", "press henshin", "tick 25");
            assertEquals(item("kamenridercraft:kuuga_helmet"), slot(EquipmentSlot.HEAD).getItem());
        } finally {
            // Writes 3.0 back and clears the loaded flag again, so other tests use the original
            // timing.
            kuuga.addProperty("armor_appear_seconds", 3.0);
            Files.writeString(f, root.toString(), StandardCharsets.UTF_8);
            reloadTiming();
        }
    }
}
