package com.example.generichenshin.blade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class BladeTest extends GameTest {
    @Test
    void henshinSendsTheCardGateThroughThePlayer() {
        run("wear kamenridercraft:blay_buckle", "press henshin", "tick 10");
        List<BladeHenshinEffectEntity> gates = player.serverLevel().getEntitiesOfClass(BladeHenshinEffectEntity.class,
                player.getBoundingBox().inflate(4));
        assertEquals(player.getUUID(), gates.get(0).getOwnerUUID());
        double before = gates.get(0).distanceTo(player);
        run("tick 10");
        assertTrue(gates.get(0).distanceTo(player) < before);
        run("tick 40");
        assertTrue(gates.get(0).isRemoved());
    }

    @Test
    void punchKeyLoadsTheCardAndTacklesTheTarget() {
        henshin();
        LivingEntity zombie = mob(4, 100);
        run("press punch", "tick 47");
        assertEquals(200, meter());
        // 4 at contact, the rest settled later, 24 at most.
        assertEquals(76, zombie.getHealth());
        // On cooldown the key is swallowed, with no KRC punch either.
        run("press punch", "tick 2");
        assertEquals("", KrcCompat.getUsedAbility(player));
    }

    @Test
    void swordHitAndEmptySwingSendTheSlashWave() {
        henshin();
        LivingEntity near = mob(2, 100);
        // The wave's 15 lands 12 ticks after its hit, when the wave is gone.
        run("hold kamenridercraft:blayrouzer", "left", "tick 3");
        assertTrue(near.getHealth() > 90, "health " + near.getHealth());
        run("tick 17");
        assertEquals(84, near.getHealth());
        assertEquals(2, near.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        freshPlayer();
        henshin();
        LivingEntity far = mob(6, 100);
        run("hold kamenridercraft:blayrouzer", "tick " + (110 - player.tickCount), "left", "tick 20");
        assertEquals(85, far.getHealth());
        assertEquals(225, meter(), 1);
    }

    @Test
    void comboFirstHitStabs() {
        henshin();
        LivingEntity zombie = mob(2, 100);
        // The stab starts with the combo's first hit, 2 ticks after the click; it slows 4 ticks later.
        run("left", "tick 4");
        assertFalse(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        run("tick 4");
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(zombie.getHealth() > 90, "health " + zombie.getHealth());
        // The stab's 10 lands 12 ticks after the slow, on top of the punch's few.
        run("tick 12");
        assertEquals(85, zombie.getHealth(), 5);
        assertEquals(225, meter(), 1);
    }

    @Test
    void tackleNeedsMeterAndTheBladeForm() {
        henshin();
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(80);
        assertTrue(run("press punch", "tick 2").contains("[action bar] Not enough energy"));
        assertEquals("", KrcCompat.getUsedAbility(player));
        // Decade outside a Blade card punches with KRC's rider punch.
        freshPlayer();
        run("wear kamenridercraft:decadriver", "press henshin", "tick 100", "press punch", "tick 2");
        assertEquals("rider_punch", KrcCompat.getUsedAbility(player));
    }

    private void henshin() { run("wear kamenridercraft:blay_buckle", "press henshin", "tick 100"); }
}
