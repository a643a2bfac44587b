/*
 * Renders the HUD after scripted input and counts the lines of its text dump that contain a
 * marker, such as an ability overlay texture, a shading colour or a scale. The checks cover the
 * two ability slots shown in kick mode, their shading while the shared cooldown runs, and the form
 * preview shown while switching or deleting forms.
 */
package com.example.generichenshin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;

import java.util.List;

import org.junit.jupiter.api.Test;

class HudTest extends GameTest {
    /**
     * Counts lines, not occurrences, so a line holding the marker twice counts once.
     */
    private static long count(List<String> hud, String part) { return hud.stream().filter(l -> l.contains(part)).count(); }

    @Test
    void transformedInKickModeShowsBothAbilitySlotsAndShadesThemOnCooldown() {
        assertEquals(0, count(run("hud"), "ability_overlay.png"), "nothing before henshin");
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        List<String> hud = run("hud");
        assertEquals(2, count(hud, "ability_overlay.png"));
        assertEquals(1, count(hud, "mob_effect/punch.png"));
        assertEquals(1, count(hud, "mob_effect/rider_kick.png"));
        // The #AA000000 colour marks a shaded slot; none are shaded before a skill is used.
        assertEquals(0, count(hud, "#AA000000"));

        run("press kick", "tick 5");
        assertEquals(2, count(run("hud"), "#AA000000"), "both slots shaded while the shared cooldown runs");

        run("press kick_toggle", "tick 2");
        assertEquals(0, count(run("hud"), "ability_overlay.png"), "no slots out of kick mode");
        // Toggled back so the test leaves kick mode as it found it.
        run("press kick_toggle", "tick 2");
    }

    @Test
    void formPreviewShowsWhileSwitchingAndDeleting() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        assertEquals(0, count(run("hud"), "scale 1.50"));
        // Holding ctrl with next_form shows the form preview: the form item at scale 1.50, with no
        // delete label.
        run("keydown ctrl", "keydown next_form", "tick 2");
        List<String> hud = run("hud");
        assertEquals(1, count(hud, "item kamenridercraft:kuuga_mighty x1 at (22,236) scale 1.50"));
        assertFalse(hud.stream().anyMatch(l -> l.contains("删除")));
        run("keyup next_form", "keyup ctrl", "tick 60");
        // Sixty ticks after the keys are released, the preview has lingered and gone.
        assertEquals(0, count(run("hud"), "scale 1.50"), "the preview goes after its linger");

        // Holding ctrl with z shows the same preview, this time with a text line starting with the
        // label.
        run("keydown ctrl", "keydown z", "tick 2");
        hud = run("hud");
        assertTrue(hud.stream().anyMatch(l -> l.startsWith("text \"删除\"")));
        assertEquals(1, count(hud, "scale 1.50"));
        run("keyup z", "keyup ctrl", "tick 2");
    }
}
