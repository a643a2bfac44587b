/*
 * Opens the mod's settings screen through the config command and toggles the KRC form-lock option.
 * It checks the in-memory flag, the saved settings file, and that Done walks back through the
 * parent screen and then closes it. The finally block closes any open screen and turns the option
 * back on, so later tests don't inherit the changed value.
 */
package com.example.generichenshin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;

class ConfigScreenTest extends GameTest {
    @Test
    void modListConfigTogglesRemoveFormLockAndDoneReturnsToTheParent() throws Exception {
        try {
            // The settings screen opened first becomes the parent of the one opened by the second
            // config command, so two Done presses are needed to close everything.
            run("config");
            Screen parent = game.client.screen;
            assertTrue(run("status").stream().anyMatch(l -> l.endsWith("screen Generic Henshin Settings")));
            run("config");
            // The button's label shows the current state, ON. Pressing it turns the flag off and
            // writes false to settings.json.
            assertEquals(List.of("pressed Remove KRC form lock: ON"), run("button Remove KRC form lock: ON"));
            assertFalse(HenshinConfig.isRemoveFormLockEnabled());
            assertTrue(Files.readString(configDir().resolve("generic_henshin/settings.json"), StandardCharsets.UTF_8)
                    .contains("\"removeFormLock\": false"));
            assertEquals(List.of("pressed Remove KRC form lock: OFF"), run("button Remove KRC form lock: OFF"));
            assertTrue(HenshinConfig.isRemoveFormLockEnabled());
            run("button Done");
            assertEquals(parent, game.client.screen);
            run("button Done");
            assertNull(game.client.screen);
        } finally {
            // Runs even when an assertion fails, so no screen stays open and the option ends up
            // on.
            game.client.setScreen(null);
            HenshinConfig.setRemoveFormLockEnabled(true);
        }
    }
}
