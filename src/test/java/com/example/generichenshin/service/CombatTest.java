/*
 * Checks Kuuga's empty-hand combo: click timing, the light and heavy chains, the hooks they fire,
 * the hit-burst particles, and how an explode mark treats its caster. The hooks are registered
 * once in the static initializer and write into the shared HOOKS list. transform() clears that
 * list after the henshin, and tests clear it again before each step they check. animation() reads
 * the client player's current animation on the mod's layer.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.api.FirstPunchHook;
import com.example.generichenshin.client.PlayerAnimationClient;
import com.example.generichenshin.vfx.GhEeParticles;
import com.example.generichenshin.vfx.GhVfxParticles;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class CombatTest extends GameTest {
    /** What the combo hooks were told: "punch light", "punch heavy", "hit". */
    private static final List<String> HOOKS = new ArrayList<>();
    private static final FirstPunchHook PUNCH = (p, heavy) -> HOOKS.add("punch " + (heavy ? "heavy" : "light"));
    private static final CombatHitHook HIT = p -> HOOKS.add("hit");

    static {
        // Registering in a static block happens once per class load, not once per test, so only
        // the list is reset between tests.
        MightyCombatService.registerFirstPunchHook(PUNCH);
        MightyCombatService.registerCombatHitHook(HIT);
    }

    private void transform() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        HOOKS.clear();
    }

    /** The animation the player's client plays on the mod's layer, or null. */
    private static String animation() {
        var layer = PlayerAnimationAccess.getPlayerAnimationLayer(game.client.player, PlayerAnimationClient.KUUGA_LAYER_ID);
        // A layer that is not a PlayerAnimationController, or one with no current animation,
        // yields null. Otherwise only the id's path is returned.
        var id = layer instanceof PlayerAnimationController c ? c.getCurrentAnimationId() : null;
        return id == null ? null : id.getPath();
    }

    private LivingEntity zombie(double distance) { return (LivingEntity) game.spawn("minecraft:zombie", distance); }

    @Test
    void emptyHandClicksRunTheLightAndHeavyChains() {
        transform();
        LivingEntity zombie = zombie(2);
        run("left", "tick 1");
        assertEquals(20, zombie.getHealth(), "the light hit lands 3 ticks after the press");
        run("tick 3");
        // Three ticks later the opener plays attack1, and the hooks have seen the light punch
        // followed by the hit.
        assertEquals("kuuga_attack1", animation());
        assertEquals(List.of("punch light", "hit"), HOOKS);
        float afterOpener = zombie.getHealth();
        assertTrue(afterOpener < 20);
        run("left", "tick 4");
        assertEquals(afterOpener, zombie.getHealth(), "a click inside the cooldown is dropped");
        List<String> chain = new ArrayList<>();
        // Each click 8 ticks after the last continues the chain: attack2, attack3, then attack7.
        for (int i = 0; i < 3; i++) {
            run("tick 8", "left");
            chain.add(animation());
        }
        assertEquals(List.of("kuuga_attack2", "kuuga_attack3", "kuuga_attack7"), chain);

        zombie.discard();
        HOOKS.clear();
        // After a 70-tick gap, a right click plays attack4 and slows the player.
        run("tick 70", "right", "tick 6");
        assertEquals("kuuga_attack4", animation());
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertEquals(List.of("punch heavy"), HOOKS, "a swing that hits nothing fires no hit hook");

        run("tick 10");
        // An upward motion of 0.6 puts the player in the air two ticks later, where a click plays
        // attack5.
        player.setDeltaMovement(0, 0.6, 0);
        run("tick 2", "left");
        assertEquals("kuuga_attack5", animation(), "in the air");
    }

    @Test
    void noComboWithoutFullArmorOrWithAHeldItem() {
        zombie(2);
        run("left", "tick 5");
        // A click starts no animation without armor, and again when a stick is in hand after
        // transforming.
        assertNull(animation());
        transform();
        run("hold minecraft:stick", "left", "tick 5");
        assertNull(animation());
    }

    @Test
    void playerDamageShowsTheHitBurstAndMobDamageDoesNot() {
        run("hurt 1");
        // Damage from the hurt command shows no pixel burst, while the player's punch on a zombie
        // does.
        assertEquals(0, game.client.particleEngine.count(GhVfxParticles.GH_PIXEL.get()));
        zombie(2);
        run("left", "tick 1");
        assertTrue(game.client.particleEngine.count(GhVfxParticles.GH_PIXEL.get()) > 0);
    }

    @Test
    void explodeMarkSparesItsCasterAndShowsTheModsExplosion() {
        LivingEntity marked = zombie(2), other = zombie(3);
        // The registry entry names the player as the marked zombie's caster. The 2-tick EXPLODE
        // effect at amplifier 3 then sets off its blast within the 3 ticks.
        ExplodeCasterRegistry.put(marked.getUUID(), player.getUUID());
        marked.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 2, 3));
        run("tick 3");
        assertEquals(20.0f, player.getHealth());
        assertTrue(other.getHealth() < 20);
        var particles = game.client.particleEngine;
        // The blast shows one blastwave and one fireball of the mod's own, and no vanilla
        // explosion emitter.
        assertEquals(1, particles.count(GhEeParticles.BLASTWAVE.get()));
        assertEquals(1, particles.count(GhEeParticles.FIREBALL.get()));
        assertEquals(0, particles.count(ParticleTypes.EXPLOSION_EMITTER));

        marked.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 2, 3));
        // With no new registry entry, the second blast hurts the player.
        run("tick 3");
        assertTrue(player.getHealth() < 20, "the exemption held for one blast only");
    }
}
