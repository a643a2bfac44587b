/*
 * Checks the spawn_rider_mob loot entry by rolling it through the loot command with JSON
 * parameters. riders() counts the Mobs of the kamenridercraft namespace within 8 blocks of the
 * player. The tests cover spread, placement on the floor, the cap on linked mobs, unlinking when
 * mobs leave the level, and rolls that spawn nothing.
 */
package com.example.generichenshin.littlejoys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

class LootTest extends GameTest {
    private List<Mob> riders() {
        return player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8),
                m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getNamespace().equals("kamenridercraft"));
    }

    @Test
    void spawnRiderMobPutsRidersOnTheFloorNearTheOriginUpToTheCap() {
        assertEquals(List.of("rolled generic_henshin:spawn_rider_mob"),
                run("loot generic_henshin:spawn_rider_mob {\"mobs\":[\"kamenridercraft:faiz\",\"kamenridercraft:blade\"],\"count\":3,\"radius\":2}"));
        List<Mob> first = riders();
        // Three are asked for, but anywhere from 1 to 3 appear. Each one is on the floor at y 64,
        // within 2 blocks of the 0.5, 0.5 origin.
        assertTrue(first.size() >= 1 && first.size() <= 3);
        for (Mob m : first) {
            assertEquals(64.0, m.getY());
            assertTrue(Math.abs(m.getX() - 0.5) <= 2 && Math.abs(m.getZ() - 0.5) <= 2);
        }
        for (int i = 0; i < 6; i++) run("loot generic_henshin:spawn_rider_mob {\"mob\":\"kamenridercraft:kuuga\",\"count\":4}");
        // Six rolls of 4 ask for 24 more riders, yet the total stays at 5.
        assertEquals(5, riders().size(), "at most 5 linked mobs");

        riders().forEach(Mob::discard);
        // One tick after the discards, LINKED_MOBS must be empty.
        run("tick 1");
        assertTrue(LittleJoysAddonMod.LINKED_MOBS.isEmpty(), "mobs that leave the level are unlinked");
    }

    @Test
    void aRollAboveTheFloorPutsTheRiderOnTheFloorBelow() {
        // The event point is 5 blocks up, as where a mob dies in the air.
        player.setPos(0.5, 69, 0.5);
        run("loot generic_henshin:spawn_rider_mob {\"mob\":\"kamenridercraft:kuuga\"}");
        // A roll made at y 69 gives a single rider at 64.
        assertEquals(List.of(64.0), riders().stream().map(Mob::getY).toList());
    }

    @Test
    void nothingSpawnsOnAFailedChanceOrAnUnknownMob() {
        run("loot generic_henshin:spawn_rider_mob {\"mob\":\"kamenridercraft:kuuga\",\"chance\":0}",
                "loot generic_henshin:spawn_rider_mob {\"mob\":\"kamenridercraft:no_such_rider\"}",
                "loot generic_henshin:spawn_rider_mob {}");
        // A zero chance, an unknown id and an empty parameter object each leave no rider.
        assertEquals(List.of(), riders());
    }
}
