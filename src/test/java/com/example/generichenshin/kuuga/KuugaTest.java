/*
 * Checks Kuuga's key-bound finishers, Titan's weapon-gated punch, Pegasus's bowgun finisher and
 * what a defeat does to the Arcle. The tests read the KRC animation, the meter, target health and
 * the KuugaExplodeMarkEntity count. Each test first transforms with the Arcle and waits 100 ticks,
 * and form() switches forms for the Titan and Pegasus tests. marks() counts explode marks within
 * 64 blocks of the player.
 */
package com.example.generichenshin.kuuga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.client.KuugaStabPoseClient;
import com.example.generichenshin.compat.KrcCompat;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class KuugaTest extends GameTest {
    @Test
    void kickKeyRunsKrcRiderKickAsTheKuugaKickAndMarksTheTarget() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        LivingEntity zombie = mob(18, 20);
        run("press kick", "tick");
        assertEquals("generic_henshin:kuuga_rider_kick", anim());
        // The meter reads 200 right after the press and is back at 300 at the landing, 70 ticks
        // later.
        assertEquals(200, meter());
        run("tick 70");
        assertTrue(zombie.getHealth() <= 0);
        // The landing leaves one explode mark. Forty ticks on, it is gone, the player is at a full
        // 20 health and no animation is playing.
        assertEquals(1, marks());
        assertEquals("generic_henshin:kuuga_rider_kick_land", anim());
        assertEquals(300, meter());
        run("tick 40");
        assertEquals(0, marks());
        assertEquals(20, player.getHealth());
        assertEquals("null", anim());
    }

    @Test
    void titanPunchNeedsTheTitanSwordAndTheTitanForm() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        LivingEntity zombie = mob(3, 100);
        run("hold kamenridercraft:titan_sword", "press punch", "tick");
        // In the base form, holding the Titan Sword still starts no Kuuga animation, though the
        // target does lose health within 100 ticks.
        assertEquals("null", anim());
        run("tick 100");
        assertTrue(zombie.getHealth() < 100);
        zombie.discard();
        form("kuuga_titan");
        run("hold nothing");
        double before = meter();
        // In Titan form with an empty hand, the punch is refused with the action-bar message and
        // spends no meter, within 1.
        assertTrue(run("press punch", "tick").contains("[action bar] This form's punch needs its weapon in hand"));
        assertEquals(before, meter(), 1);
        zombie = mob(3, 100);
        run("hold kamenridercraft:titan_sword", "press punch", "tick");
        assertEquals("generic_henshin:kuuga_jn1", anim());
        assertTrue(KuugaStabPoseClient.isStabbing(player.getId()));
        run("tick 30");
        // The stab leaves the 100-health target between 80 and 85, slowed at amplifier 1, with no
        // explode mark and the meter 100 below its earlier reading.
        assertTrue(zombie.getHealth() >= 80 && zombie.getHealth() <= 85);
        assertEquals(1, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(0, marks());
        assertEquals(before - 100, meter(), 2);
    }

    @Test
    void pegasusBowgunFinishesALowTargetOncePerCooldown() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        form("kuuga_pegasus");
        run("hold kamenridercraft:pegasus_bowgun");
        LivingEntity zombie = mob(2, 100);
        run("left", "tick 12");
        // A hit on a healthy target deals only the bowgun's 1 (100 to 99) and spends no meter.
        assertEquals(99, zombie.getHealth());
        assertEquals(300, meter(), 1);
        zombie.setHealth(30);
        run("left", "tick 12");
        // At 30 health the target counts as low. The finisher drops it to between 9 and 14, leaves
        // one mark and takes 150 of the meter, 300 to 150.
        assertTrue(zombie.getHealth() >= 9 && zombie.getHealth() <= 14);
        assertEquals(1, marks());
        assertEquals(150, meter(), 1);
        float after = zombie.getHealth();
        run("left", "tick 12");
        // Inside the cooldown the next shot deals only its 1 and spends nothing.
        assertEquals(after - 1, zombie.getHealth());
        assertEquals(150, meter(), 2);
    }

    @Test
    void pegasusCooldownLastsItsHundredTicksWithAnotherPlayerOnline() {
        // A second player is placed 40 blocks away so that two players are online while the
        // cooldown runs. It is removed only after the ticks have run, just before the health
        // check.
        ServerPlayer other = new ServerPlayer(game.server, game.server.overworld(), "Other", UUID.randomUUID());
        game.server.getPlayerList().placeNewPlayer(other);
        other.setPos(40, 64, 40);
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        form("kuuga_pegasus");
        run("hold kamenridercraft:pegasus_bowgun");
        LivingEntity zombie = mob(2, 100);
        zombie.setHealth(30);
        run("left", "tick 60");
        // 60 ticks into the cooldown, a second low target gets the bowgun's 1 only.
        zombie.discard();
        zombie = mob(2, 100);
        zombie.setHealth(30);
        // These 12 ticks bring the total to 72, still inside the 100-tick cooldown.
        run("left", "tick 12");
        game.server.getPlayerList().remove(other);
        assertEquals(29, zombie.getHealth());
    }

    @Test
    void aDefeatSendsTheArcleToGrowingButTheMangaArcleOutOfArmor() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100", "hurt 100", "tick 20");
        // A defeat with the Arcle leaves slot 1 on the growing form, keeps the helmet and adds
        // strength. The manga Arcle instead ends with the head slot empty and no strength.
        assertEquals("kamenridercraft:kuuga_growing", KrcCompat.getFormItemId(slot(EquipmentSlot.FEET), 1));
        assertEquals(item("kamenridercraft:kuuga_helmet"), slot(EquipmentSlot.HEAD).getItem());
        assertTrue(player.hasEffect(MobEffects.DAMAGE_BOOST));
        freshPlayer();
        run("wear kamenridercraft:manga_arcle", "press henshin", "tick 100", "hurt 100", "tick 20");
        assertTrue(slot(EquipmentSlot.HEAD).isEmpty());
        assertFalse(player.hasEffect(MobEffects.DAMAGE_BOOST));
    }

    private long marks() {
        return player.serverLevel().getEntitiesOfClass(KuugaExplodeMarkEntity.class, player.getBoundingBox().inflate(64)).size();
    }
}
