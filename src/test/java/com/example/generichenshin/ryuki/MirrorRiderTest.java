/*
 * Checks the mirror riders' advent, final vent and contract-card summons against zombies. The
 * tests read the meter and the ContractMonsterEntity instances within 64 blocks of the player
 * through monsters(). RIDERS drives the loops with one row per rider: belt item, monster class,
 * card item, visor item and the chat line the summon sends. Each loop iteration ends with
 * freshPlayer(), so the next rider starts untransformed.
 */
package com.example.generichenshin.ryuki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.knight.DarkwingEntity;
import com.example.generichenshin.ryuga.RyugaDragrederEntity;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Knight, Ryuki and Ryuga: advent, final vent and the contract cards. */
class MirrorRiderTest extends GameTest {
    private static final Object[][] RIDERS = {
        {"v_buckle_knight", DarkwingEntity.class, "darkwing_advent", "dark_visor", "Darkwing summoned"},
        {"v_buckle_ryuki", DragrederEntity.class, "dragreder_advent", "drag_visor", "Contract dragon summoned"},
        {"v_buckle_ryuga", RyugaDragrederEntity.class, "dragblacker_advent", "black_drag_visor", "Contract dragon summoned"}};

    @Test
    void punchKeyAdventSendsTheContractMonsterIntoTheTarget() {
        for (Object[] r : RIDERS) {
            henshin((String) r[0]);
            LivingEntity zombie = mob(4, 100);
            run("press punch", "tick 30");
            assertEquals(200, meter());
            // The first monster of the rider's class is in advent mode, and the punch leaves the
            // meter at 200.
            assertTrue(monsters(r[1]).get(0).isAdvent());
            assertTrue(zombie.getHealth() < 100, r[0] + " health " + zombie.getHealth());
            freshPlayer();
        }
    }

    @Test
    void kickKeyFinalVentLandsOnTheTarget() {
        // Each row holds the belt, the target distance and the extra ticks until the final vent
        // has landed. Knight's target is 25 blocks out and needs 55 more ticks; the dragon riders'
        // targets are 6 blocks out and need 125.
        Object[][] cases = {{"v_buckle_knight", 25, 55}, {"v_buckle_ryuki", 6, 125}, {"v_buckle_ryuga", 6, 125}};
        for (Object[] c : cases) {
            henshin((String) c[0]);
            LivingEntity zombie = mob((int) c[1], 100);
            run("press kick", "tick 25");
            assertEquals(150, meter());
            // Twenty-five ticks in, the press has left the meter at 150 and the monster is in
            // final-vent mode.
            assertEquals(ContractMonsterEntity.MODE_FINAL_VENT, monsters(ContractMonsterEntity.class).get(0).getMode());
            run("tick " + c[2]);
            // At least 5 + fall distance, times a random 1 to 2.
            assertTrue(zombie.getHealth() <= 95, c[0] + " health " + zombie.getHealth());
            freshPlayer();
        }
    }

    @Test
    void knightFinalVentFollowUpHitLandsAfterTheSkillEnds() {
        henshin("v_buckle_knight");
        LivingEntity zombie = mob(25, 100);
        // The landing, past age 50, queues the 5 magic hit for 11 ticks later.
        run("press kick", "tick 57");
        // By tick 57 the landing has hit. The 15 further ticks cover the queued follow-up, which
        // takes exactly 5.
        float landed = zombie.getHealth();
        assertTrue(landed < 100);
        run("tick 15");
        assertEquals(landed - 5, zombie.getHealth());
    }

    @Test
    void dragonFinalVentStrikesNothingBeforeTheJump() {
        for (String belt : new String[] {"v_buckle_ryuga", "v_buckle_ryuki"}) {
            henshin(belt);
            LivingEntity zombie = mob(2, 100);
            run("press kick", "tick 100");
            // A target 2 blocks away is not hit at all in 100 ticks.
            assertEquals(100, zombie.getHealth(), belt);
            freshPlayer();
        }
    }

    @Test
    void rightClickedCardSummonsItsMonsterWithTheVisorOnce() {
        for (Object[] r : RIDERS) {
            henshin((String) r[0]);
            run("hold kamenridercraft:" + r[2]);
            // Without the visor, the card answers with a line naming the visor.
            assertTrue(run("use", "tick").stream().anyMatch(l -> l.contains("Visor in your inventory")), (String) r[2]);
            run("give kamenridercraft:" + r[3]);
            assertTrue(run("use", "tick").contains("[chat] " + r[4]), (String) r[2]);
            // With the visor, the monster appears in card mode and the meter reads 100.
            assertEquals(ContractMonsterEntity.MODE_CARD, monsters(r[1]).get(0).getMode());
            assertEquals(100, meter());
            // The card is on its cooldown now.
            assertEquals(List.of(), run("use", "tick"));
            // The repeated use prints nothing and the monster count stays at 1.
            assertEquals(1, monsters(r[1]).size());
            freshPlayer();
        }
        run("hold kamenridercraft:darkwing_advent", "give kamenridercraft:dark_visor");
        // After the loop the fresh player is untransformed, so the Knight card, even with its
        // visor, asks for the transformation first.
        assertTrue(run("use", "tick").contains("[chat] Transform into Knight first"));
    }

    @Test
    void summonCardUsedFromTheWheelCallsDragreder() {
        henshin("v_buckle_ryuki");
        // The held card is saved to the item wheel, the hand is emptied, and the card is then
        // picked from the wheel's button. The summon works the same way as a right click.
        run("hold kamenridercraft:dragreder_advent", "give kamenridercraft:drag_visor", "press item_wheel", "tick 2",
                "button Save held item", "hold nothing", "button item.kamenridercraft.dragreder_advent", "tick", "press esc");
        assertEquals(ContractMonsterEntity.MODE_CARD, monsters(DragrederEntity.class).get(0).getMode());
    }

    @Test
    void adventIsRefusedOnCooldownAndShortOfMeter() {
        henshin("v_buckle_knight");
        run("press punch", "tick 30", "press punch", "tick 30");
        // Sixty ticks in, no Darkwing remains: the first has gone, and the second press, inside
        // the cooldown, summoned none.
        assertEquals(0, monsters(DarkwingEntity.class).size());
        freshPlayer();
        henshin("v_buckle_ryuki");
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(90);
        // With the meter at 90, the advent is refused with the energy message and no Dragreder
        // appears.
        assertTrue(run("press punch", "tick 30").contains("[action bar] Not enough energy"));
        assertEquals(0, monsters(DragrederEntity.class).size());
    }

    /**
     * RIDERS holds its classes as Object, so the type is cast back to a Class here before the
     * entity query.
     */
    @SuppressWarnings("unchecked")
    private List<ContractMonsterEntity> monsters(Object type) {
        return player.serverLevel().getEntitiesOfClass((Class<ContractMonsterEntity>) type, player.getBoundingBox().inflate(64));
    }
}
