/*
 * Exercises Agito's combat after an alter_ring henshin, through GameTest's launcher actions: the
 * punch dash and its per-form effects, refusals on cooldown or low meter, the kick's logo
 * entities, the shining logo's rendered plane, and weapon slashes that send waves by form. Results
 * are read from the client animation layer, the target's health and effects, the KRC ability meter
 * and the entities near the player. The tests use freshPlayer to start a second case inside one
 * test.
 */
package com.example.generichenshin.agito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.combat.entity.AgitoSlashWaveEntity;
import com.example.generichenshin.compat.KrcCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AgitoTest extends GameTest {
    @Test
    void punchDashesIntoTheTargetWithTheFormsEffect() {
        run("wear kamenridercraft:alter_ring", "press henshin", "tick 30");
        LivingEntity zombie = mob(3, 100);
        run("press punch", "tick");
        // One tick after the press, the dash animation is already on the client layer.
        assertEquals("generic_henshin:agito_jn1", anim());
        run("tick 30");
        // The 100-health zombie must lose between 15 and 20 health from the dash.
        assertTrue(zombie.getHealth() >= 80 && zombie.getHealth() <= 85);
        // Amplifier 1 means Slowness II from the default form's effect.
        assertEquals(1, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(200, meter(), 1);
        // The wait lets the first punch's cooldown pass before the burning form punches again.
        run("tick 80");
        form("agito_burning");
        zombie = mob(3, 100);
        run("press punch", "tick 30");
        assertTrue(zombie.isOnFire());
    }

    @Test
    void punchIsRefusedOnCooldownWithoutMeterAndInOtherForms() {
        // The second press lands 5 ticks into the first punch, so only one punch charges the
        // meter, which still reads 200.
        run("wear kamenridercraft:alter_ring", "press henshin", "tick 30", "press punch", "tick 5", "press punch", "tick 30");
        assertEquals(200, meter(), 1);
        run("tick 80");
        // With the meter base at 50 the punch is refused, and String.valueOf turns the absent
        // animation into "null".
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(50);
        assertTrue(run("press punch", "tick").contains("[action bar] Not enough energy"));
        assertEquals("null", anim());
        // Raising the base to 300 rules out the meter as the reason for the next result: in the
        // flame form no Agito animation plays and KRC's own rider_punch is used.
        player.getAttribute(KrcCompat.getAbilityMeterAttribute()).setBaseValue(300);
        form("agito_flame");
        run("press punch", "tick");
        assertEquals("null", anim());
        assertEquals("rider_punch", KrcCompat.getUsedAbility(player));
    }

    @Test
    void kickLeavesTheGoldLogoAndTheShiningKickPinsItsLogoOnTheTarget() {
        run("wear kamenridercraft:alter_ring", "press henshin", "tick 30");
        LivingEntity zombie = mob(20, 20);
        run("press kick", "tick 2");
        assertEquals(1, count(AgitoKickLogoEntity.class));
        run("tick 64");
        // The kick must bring the 20-health zombie below a third of its health within the waited
        // ticks.
        assertTrue(zombie.getHealth() < 20 / 3f);
        assertEquals(zombie.getUUID(), player.serverLevel().getEntitiesOfClass(AgitoExplodeMarkEntity.class,
                zombie.getBoundingBox().inflate(4)).get(0).getTargetUUID());
        // A fresh player starts the shining case without the first kick's cooldown or entities.
        freshPlayer();
        run("wear kamenridercraft:alter_ring", "press henshin", "tick 30");
        form("agito_shining");
        zombie = mob(20, 100);
        run("hold nothing", "press kick", "tick 64");
        List<AgitoShiningLogoEntity> logos = player.serverLevel().getEntitiesOfClass(AgitoShiningLogoEntity.class, player.getBoundingBox().inflate(32));
        assertEquals(zombie.getUUID(), logos.get(0).getTargetUUID());
        // Six more ticks let the logo both pass and trigger, taking at least 25 of the 100 health.
        run("tick 6");
        assertTrue(logos.get(0).isPassed() && logos.get(0).isTriggered());
        assertTrue(zombie.getHealth() <= 75);
    }

    @Test
    void shiningLogoPlaneFacesAlongItsYaw() {
        AgitoShiningLogoEntity logo = new AgitoShiningLogoEntity(GenericHenshinMod.AGITO_SHINING_LOGO.get(), player.serverLevel());
        logo.setYRot(45);
        // The recording buffer keeps every vertex the renderer emits, so the plane's edges can be
        // measured.
        var buffer = new MultiBufferSource.Recording();
        new AgitoShiningLogoRenderer(new EntityRendererProvider.Context(game.client.gameRenderer.itemInHandRenderer,
                game.client.getResourceManager())).render(logo, 45, 0, new PoseStack(), buffer, 0xF000F0);
        var v = buffer.allVertices();
        // The logo's top edge runs across the facing, square to the owner.
        assertEquals(0, new Vec3(v.get(1).x - v.get(0).x, 0, v.get(1).z - v.get(0).z).dot(logo.getLookAngle()), 1e-3);
    }

    @Test
    void weaponSlashesSendWavesByFormOnceEveryThirtySeconds() {
        run("wear kamenridercraft:alter_ring", "press henshin", "tick 30");
        form("agito_flame");
        LivingEntity zombie = mob(2, 100);
        run("hold kamenridercraft:flame_saber", "left", "tick 20");
        assertTrue(zombie.isOnFire());
        // Exactly 16 damage from the flame saber swing, with the flame form setting the target on
        // fire.
        assertEquals(84, zombie.getHealth());
        assertEquals(225, meter(), 1);
        // A swing 40 ticks after the first sends no wave, and the meter stays within 2 of 225, so
        // that swing charged nothing.
        run("tick 20", "left", "tick 3");
        assertEquals(0, count(AgitoSlashWaveEntity.class));
        assertEquals(225, meter(), 2);
        zombie.discard();
        // A new player's tick count starts again; the empty swing still goes out, the second wave 5 ticks later.
        freshPlayer();
        run("wear kamenridercraft:alter_ring", "press henshin", "tick 30");
        form("agito_trinity");
        // The flame saber in the main hand and the storm halberd in the offhand give two waves of
        // tiers 0 and 1.
        run("hold kamenridercraft:flame_saber", "hold kamenridercraft:storm_halberd offhand", "left", "tick 2");
        assertEquals(List.of(0), tiers());
        run("tick 6");
        assertEquals(List.of(0, 1), tiers());
    }

    @Test
    void waveMagicDamageLandsTwelveTicksAfterTheHitEvenOnceTheWaveIsGone() {
        run("wear kamenridercraft:alter_ring", "press henshin", "tick 30");
        form("agito_flame");
        LivingEntity near = mob(2, 100), far = mob(11, 100);
        run("hold kamenridercraft:flame_saber", "left", "tick 3");
        // Three ticks after the swing the near zombie has lost at most 10, since the wave's magic
        // damage has not landed yet.
        assertTrue(near.getHealth() > 90, "health " + near.getHealth());
        run("tick 40");
        // After the delay the near target is at exactly 84 even though no wave is left, and the
        // far target 11 blocks away was also hit.
        assertEquals(84, near.getHealth());
        assertEquals(0, count(AgitoSlashWaveEntity.class));
        assertTrue(far.getHealth() <= 85, "health " + far.getHealth());
    }

    /**
     * Tiers are sorted so the order in which waves were found does not matter.
     */
    private List<Integer> tiers() {
        return player.serverLevel().getEntitiesOfClass(AgitoSlashWaveEntity.class, player.getBoundingBox().inflate(16))
                .stream().map(AgitoSlashWaveEntity::getColorTier).sorted().toList();
    }

    /**
     * Counts entities of the type within 64 blocks of the player.
     */
    private int count(Class<? extends Entity> type) {
        return player.serverLevel().getEntitiesOfClass(type, player.getBoundingBox().inflate(64)).size();
    }
}
