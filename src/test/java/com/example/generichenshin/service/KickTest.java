/*
 * Tests the punch, kick and glide-boost keys of a transformed player against KRC's ability meter,
 * cooldown and used-ability state, all read through KrcCompat. The meter starts at 300; a punch
 * costs 100, Wizard's native kick 150 and a glide boost 30, and each refusal leaves it unchanged
 * and shows nothing. The kick-mode flag is kept server-side in HenshinConfig per player UUID and
 * mirrored client-side in ClientGameEvents, so the login test checks that the server's value
 * overwrites a stale client one.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class KickTest extends GameTest {

    /**
     * Sets only the base value; modifiers still apply on top of it, which
     * aMeterModifierDoesNotLowerTheCharge relies on.
     */
    private void setMeter(double v) { player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(v); }

    /** Drive has no rider skill or henshin sequence of its own, so its punch takes the default path. */
    private void henshinDrive() {
        // Five ticks suffice because Drive equips at once; the transformed check keeps later
        // failures from being caused by a henshin that never happened.
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 5");
        assertTrue(KrcCompat.isTransformed(player));
    }

    @Test
    void tabTogglesKickModeKeptOnTheServerAndSyncedAtLogin() {
        henshinDrive();
        // Kick mode starts on, so one toggle turns it off.
        run("press kick_toggle", "tick 1");
        assertFalse(HenshinConfig.kickMode(player.getUUID()));
        assertTrue(run("status").contains("kick mode off"));
        // Out of kick mode the punch key sends nothing.
        run("press punch", "tick 2");
        // 300 is the full meter, so no punch was charged.
        assertEquals(300, meter());
        // A client that lost its flag gets the server's at login.
        ClientGameEvents.setKickModeLocal(true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        run("tick 1");
        assertFalse(ClientGameEvents.isKickModeLocal());
        // Toggling back on must update the server and client flags together.
        run("press kick_toggle", "tick 1");
        assertTrue(HenshinConfig.kickMode(player.getUUID()));
        assertTrue(ClientGameEvents.isKickModeLocal());
    }

    @Test
    void punchKeyStartsKrcRiderPunch() {
        henshinDrive();
        LivingEntity zombie = (LivingEntity) game.spawn("minecraft:zombie", 2);
        run("press punch", "tick 5");
        // The punch took 100 of the 300, and the zombie nearby was hurt by it.
        assertEquals(200, meter());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // On cooldown the kick is refused and the refusal is not shown.
        List<String> shown = run("press kick", "tick 2");
        assertEquals(List.of(), shown);
        assertEquals(200, meter());
    }

    @Test
    void lowMeterRefusesSilently() {
        henshinDrive();
        // 50 is below the 100 a punch costs.
        setMeter(50);
        assertEquals(List.of(), run("press punch", "tick 2"));
        assertEquals(50, meter());
        // No ability is recorded as started.
        assertEquals("", KrcCompat.getUsedAbility(player));
        // Not transformed: nothing happens either.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        setMeter(300);
        assertEquals(List.of(), run("press punch", "tick 2"));
        assertEquals(300, meter());
    }

    @Test
    void nativeKickStillRunningIsNotChargedAgain() {
        // Wizard's belt has its own kick in KRC, recorded as wizard_kick_flame, which takes 150 of
        // the 300.
        run("wear kamenridercraft:wizardriver", "press henshin", "tick 5", "press kick", "tick 3");
        assertEquals("wizard_kick_flame", KrcCompat.getUsedAbility(player));
        double after = meter();
        assertEquals(150, after);
        // A second press while that kick still runs leaves the meter at 150.
        run("press kick", "tick 3");
        assertEquals(after, meter());
    }

    @Test
    void spaceWhileFallFlyingBoosts() {
        henshinDrive();
        // KRC's flying becomes glide; jumping, the player glides down, and Space held pushes it on.
        run("effect kamenridercraft:flying 30", "keydown space", "tick 8", "keyup space");
        // One boost: 300 − 30 = 270, with a cooldown of about 75 ticks allowed to differ by 2.
        assertEquals(270, meter());
        assertEquals(75, KrcCompat.getAbilityCooldown(player), 2);
        Vec3 v = player.getDeltaMovement();
        assertTrue(v.z > 1.5, "pushed along the look: " + v);
        // On cooldown, or with a real elytra, Space adds nothing.
        run("keydown space", "tick 1", "keyup space");
        assertEquals(270, meter());
        // With the cooldown cleared, wearing a real elytra alone must block the boost.
        KrcCompat.setAbilityCooldown(player, 0);
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        run("keydown space", "tick 1", "keyup space");
        assertEquals(270, meter());
    }

    @Test
    void aMeterModifierDoesNotLowerTheCharge() {
        henshinDrive();
        setMeter(200);
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).addTransientModifier(
                new AttributeModifier(ResourceLocation.parse("minecraft:bonus"), 20, AttributeModifier.Operation.ADD_VALUE));
        run("effect kamenridercraft:flying 30", "keydown space", "tick 8", "keyup space");
        // The meter reads 220 (base 200 plus the 20 modifier); 190 = 220 − 30 shows the boost
        // still took its full 30.
        assertEquals(190, meter());
    }
}
