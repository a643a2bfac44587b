/*
 * Checks that KRC's form lock is removed and that KRC flying is swapped for glide. The tests read
 * the form in the belt's slot 1 and the player's effects.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.kelco.kamenridercraft.effects.EffectCore;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.Test;

class FormLockTest extends GameTest {
    private String form() { return KrcCompat.getFormItemId(slot(EquipmentSlot.FEET), 1); }

    @Test
    void krcFormTimeoutIsRefusedWhileABeltIsWorn() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100", "hold kamenridercraft:kuuga_dragon", "use",
                "hold kamenridercraft:kuuga_pegasus", "use");
        assertEquals("kamenridercraft:kuuga_pegasus", form());
        assertFalse(player.hasEffect(EffectCore.FORM_TIMEOUT));
        // With the setting off, KRC's timeout holds the form.
        HenshinConfig.setRemoveFormLockEnabled(false);
        // The setting is global, so finally turns it back on for the tests that follow, even if an
        // assertion fails.
        try {
            run("hold kamenridercraft:kuuga_titan", "use", "hold kamenridercraft:kuuga_dragon", "use");
            assertTrue(player.hasEffect(EffectCore.FORM_TIMEOUT));
            // With the lock in place, the dragon form after titan is refused and titan stays.
            assertEquals("kamenridercraft:kuuga_titan", form());
        } finally {
            HenshinConfig.setRemoveFormLockEnabled(true);
        }
    }

    @Test
    void krcFlyingBecomesGlide() {
        player.addEffect(new MobEffectInstance(EffectCore.FLYING, 200, 1));
        assertFalse(player.hasEffect(EffectCore.FLYING));
        MobEffectInstance glide = player.getEffect(EffectCore.GLIDE);
        // The glide keeps the flying effect's 200-tick duration and its amplifier of 1.
        assertEquals(200, glide.getDuration());
        assertEquals(1, glide.getAmplifier());
    }
}
