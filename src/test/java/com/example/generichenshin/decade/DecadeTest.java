/*
 * Checks the Decade driver's kicks and sword skills: how an inserted form card, or a different
 * driver, picks which kick runs, and when the kick falls through to KRC's own ability. Helpers
 * insert a card by holding and using it, time sword swings to an absolute player tick, and gather
 * entities of one type within 64 blocks. The meter values tell this mod's kicks apart from KRC's.
 */
package com.example.generichenshin.decade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.faiz.DeepRedDrillEntity;
import com.example.generichenshin.faiz.combat.FaizCombatParticles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class DecadeTest extends GameTest {
    @Test
    void kickRunsThroughTheCardTunnelIntoTheTarget() {
        henshin("decadriver");
        LivingEntity zombie = mob(14, 100);
        // Pressed again on its cooldown while it runs: nothing more starts.
        run("press kick", "tick 30", "press kick", "tick 27");
        assertEquals("generic_henshin:decadeziofinal", anim());
        List<DecadeCardEntity> cards = all(DecadeCardEntity.class);
        // The tunnel is made of ten cards.
        assertEquals(10, cards.size());
        run("tick 10");
        assertTrue(cards.stream().anyMatch(DecadeCardEntity::isBroken));
        // 5 + fall distance, raised by each broken card.
        assertTrue(zombie.getHealth() < 75, "health " + zombie.getHealth());
        run("tick 20");
        // Twenty ticks later every card has been removed.
        assertEquals(0, all(DecadeCardEntity.class).size());
        assertEquals(150, meter(), 1);
        // No KRC ability was used, so the whole kick belonged to this mod, which left the meter at
        // 150.
        assertEquals("", KrcCompat.getUsedAbility(player));
    }

    @Test
    void faizFormKickLocksTheDeepRedDrillOnTheTargetAndLeavesThePhi() {
        henshin("decadriver");
        card("faiz_card");
        LivingEntity zombie = mob(7, 100);
        run("press kick", "tick 22");
        // 22 ticks into the kick, the drill exists and is locked on the zombie's UUID.
        DeepRedDrillEntity drill = all(DeepRedDrillEntity.class).get(0);
        assertEquals(zombie.getUUID(), drill.getTargetUUID());
        run("tick 18");
        assertTrue(drill.isTriggered());
        assertTrue(zombie.getHealth() < 100);
        assertTrue(game.client.particleEngine.count(FaizCombatParticles.FAIZ_PHI.get()) > 0);
    }

    @Test
    void eachFormCardAndRiderPicksItsKick() {
        // Each row holds the card or driver, the expected animation suffix (empty means none
        // plays) and the expected KRC ability (empty means none was used).
        String[][] cases = {{"kuuga_card", "kuuga_rider_kick", ""}, {"agito_card", "agito_rider_kick", ""},
            {"blade_ace_card", "blade_kick", ""}, {"kabuto_card", "kabuto.rider_kick", "kabuto_kick"}, {"lost_driver", "", "joker_memory_kick"},
            {"wizardriver", "", "wizard_kick_flame"}};
        for (String[] c : cases) {
            // Names ending in card use the Decade driver with that card inserted; any other name
            // is worn as the driver itself.
            henshin(c[0].endsWith("card") ? "decadriver" : c[0]);
            if (c[0].endsWith("card")) card(c[0]);
            run("press kick", "tick 2");
            // anim returns the string null when no animation plays.
            assertEquals(c[1].isEmpty() ? "null" : "generic_henshin:" + c[1], anim(), c[0]);
            assertEquals(c[2], KrcCompat.getUsedAbility(player), c[0]);
            // Ours take 150, KRC's own (the Kuuga kick runs as one) its 100.
            assertEquals(c[0].startsWith("ku") || c[0].startsWith("ka") ? 200 : 150, meter(), 1, c[0]);
            // Each case starts from a fresh player, so one case's form or meter doesn't carry into
            // the next.
            freshPlayer();
        }
    }

    @Test
    void faizAndBladeCardsLendTheirSwordSkills() {
        henshin("decadriver");
        card("faiz_card");
        LivingEntity zombie = mob(6, 100);
        // Out of reach: empty swings.
        swingAt(140, "faiz_edge");
        // The Faiz swing takes 15, from 100 to 85; the Blade King swing takes another 15, down to
        // 70.
        assertEquals(85, zombie.getHealth());
        card("blade_king_card");
        swingAt(180, "kingrouzer");
        assertEquals(70, zombie.getHealth());
        card("decade_card");
        swingAt(220, "faiz_edge");
        // With the Decade card, the Faiz Edge swing lends no skill, so health stays at 70.
        assertEquals(70, zombie.getHealth());
    }

    @Test
    void kickShortOfMeterIsKrcsOwnWithoutCards() {
        henshin("decadriver");
        // A meter of 140 falls short for this mod's kick, so KRC's rider_kick runs and no cards
        // appear.
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(140);
        run("press kick", "tick 2");
        assertEquals("rider_kick", KrcCompat.getUsedAbility(player));
        assertEquals(0, all(DecadeCardEntity.class).size());
    }

    /**
     * Holds the card, uses it, waits 5 ticks, then empties the hand so the card is not held during
     * later input.
     */
    private void card(String card) { run("hold kamenridercraft:" + card, "use", "tick 5", "hold nothing"); }

    /** The client spaces empty swings 5 player ticks apart, counted on whichever player swung last: one tick each. */
    private void swingAt(int tick, String sword) {
        // Ticks until player.tickCount reaches the given tick, left-clicks, then waits 20 ticks
        // for the skill to land.
        run("hold kamenridercraft:" + sword, "tick " + (tick - player.tickCount), "left", "tick 20");
    }

    private <T extends Entity> List<T> all(Class<T> type) {
        // Searches the player's box grown by 64 in every direction.
        return player.serverLevel().getEntitiesOfClass(type, player.getBoundingBox().inflate(64));
    }
}
