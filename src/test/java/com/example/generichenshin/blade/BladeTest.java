package com.example.generichenshin.blade;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        run("hold kamenridercraft:blayrouzer", "left", "tick 20");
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
        // The stab starts with the combo's first hit, 2 ticks after the click.
        run("left", "tick 8");
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // The stab's 10 lands with the punch's few.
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
