/*
 * Tests KRC rider mobs using rider punch and rider kick on their target, read through the
 * animation id the client holds for each mob's entity id and the ability meter falling from 300 to
 * 200. A target in reach gets the punch, a target at 9 of 20 health gets the kick, and a mob out
 * of reach or with no target does nothing. The last test flips a flag in settings.json, reloads
 * HenshinConfig, and restores the file in a finally block so later tests see the original setting.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.client.MobSkillAnimationClient;
import com.example.generichenshin.config.HenshinConfig;
import com.kelco.kamenridercraft.world.attribute.Attributes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class MobSkillTest extends GameTest {
    /**
     * Reads the full attribute value, modifiers included; getAttribute returns null for mob types
     * without the meter, as the zombie check below shows.
     */
    private static double meter(LivingEntity e) { return e.getAttribute(Attributes.ABILITY_METER).getValue(); }

    @Test
    void riderMobPunchesInRangeAndItsAnimationPlays() {
        Mob mob = (Mob) game.spawn("kamenridercraft:kuuga", 3);
        assertEquals(300, meter(mob), "rider mob types get the ability meter");
        // Only rider mob types get the meter.
        assertNull(((LivingEntity) game.spawn("minecraft:zombie", 8)).getAttribute(Attributes.ABILITY_METER));
        run("tick 11");
        assertEquals("rider_punch", MobSkillAnimationClient.getAnimation(mob.getId()));
        // Forty more ticks let the punch land: the meter has lost 100 and the player is below full
        // health of 20.
        run("tick 40");
        assertEquals(200, meter(mob), "KRC's rider punch started on the mob");
        assertTrue(player.getHealth() < 20);
    }

    @Test
    void riderMobKicksATargetAtLowHealth() {
        // Nine of twenty health makes the target low enough for the kick.
        player.setHealth(9);
        Mob mob = (Mob) game.spawn("kamenridercraft:kuuga", 5);
        run("tick 11");
        assertEquals("rider_kick", MobSkillAnimationClient.getAnimation(mob.getId()));
    }

    @Test
    void noSkillOutOfReachOrWithoutATarget() {
        Mob far = (Mob) game.spawn("kamenridercraft:kuuga", 6);
        run("tick 40");
        assertNull(MobSkillAnimationClient.getAnimation(far.getId()));
        // The meter still at 300 confirms that no skill was started.
        assertEquals(300, meter(far));
        // A player in creative is no monster's target.
        run("mode creative");
        Mob idle = (Mob) game.spawn("kamenridercraft:faiz", 2);
        run("tick 40");
        assertNull(idle.getTarget());
        assertNull(MobSkillAnimationClient.getAnimation(idle.getId()));
    }

    @Test
    void mobChampionsLeavesKrcArmorAloneWhileTheSettingIsOn() throws Exception {
        // The game runs with Mob Champions named loaded: it puts an iron set on each mob that joins.
        Mob rider = (Mob) game.spawn("kamenridercraft:kuuga", 3), zombie = (Mob) game.spawn("minecraft:zombie", 5);
        run("tick 2");
        assertEquals(item("kamenridercraft:kuuga_helmet"), rider.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertEquals(Items.IRON_HELMET, zombie.getItemBySlot(EquipmentSlot.HEAD).getItem(), "other mobs are left to it");
        // settings.json sits in the config directory, not the world folder.
        Path f = configDir().resolve("generic_henshin/settings.json");
        String before = Files.readString(f, StandardCharsets.UTF_8);
        try {
            // The replace matches the exact text with one space after the colon; if the file is
            // formatted otherwise nothing changes and the iron-helmet assertion fails.
            Files.writeString(f, before.replace("\"mobChampionArmorProtectEnabled\": true", "\"mobChampionArmorProtectEnabled\": false"), StandardCharsets.UTF_8);
            // Reload so the flipped flag takes effect before the next rider spawns.
            HenshinConfig.loadSettings();
            rider = (Mob) game.spawn("kamenridercraft:kuuga", 3);
            run("tick 2");
            assertEquals(Items.IRON_HELMET, rider.getItemBySlot(EquipmentSlot.HEAD).getItem());
        } finally {
            // Restore and reload even when an assertion fails, so the setting is back on for other
            // tests.
            Files.writeString(f, before, StandardCharsets.UTF_8);
            HenshinConfig.loadSettings();
        }
    }
}
