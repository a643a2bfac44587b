package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.client.MobSkillAnimationClient;
import com.kelco.kamenridercraft.world.attribute.Attributes;

import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

class MobSkillTest extends GameTest {
    /** A KRC rider mob in front of the player, made to target it as the game's targeting would. */
    private Mob riderTargetingPlayer(double distance) {
        Mob mob = (Mob) game.spawn("kamenridercraft:kuuga", distance);
        mob.setTarget(player);
        return mob;
    }

    private static double meter(LivingEntity e) { return e.getAttribute(Attributes.ABILITY_METER).getValue(); }

    @Test
    void riderMobPunchesInRangeAndItsAnimationPlays() {
        Mob mob = riderTargetingPlayer(3);
        assertEquals(300, meter(mob), "rider mob types get the ability meter");
        assertNull(((LivingEntity) game.spawn("minecraft:zombie", 8)).getAttribute(Attributes.ABILITY_METER));
        run("tick 11");
        assertEquals("rider_punch", MobSkillAnimationClient.getAnimation(mob.getId()));
        run("tick 40");
        assertEquals(200, meter(mob), "KRC's rider punch started on the mob");
        assertTrue(player.getHealth() < 20);
    }

    @Test
    void riderMobKicksATargetAtLowHealth() {
        player.setHealth(9);
        Mob mob = riderTargetingPlayer(5);
        run("tick 11");
        assertEquals("rider_kick", MobSkillAnimationClient.getAnimation(mob.getId()));
    }

    @Test
    void noSkillOutOfReachOrWithoutATarget() {
        Mob far = riderTargetingPlayer(6), idle = (Mob) game.spawn("kamenridercraft:faiz", 2);
        run("tick 40");
        assertNull(MobSkillAnimationClient.getAnimation(far.getId()));
        assertNull(MobSkillAnimationClient.getAnimation(idle.getId()));
        assertEquals(300, meter(far));
    }

    @Test
    void mobChampionsLeavesKrcArmorAlone() throws ReflectiveOperationException {
        Mob rider = (Mob) game.spawn("kamenridercraft:kuuga", 3), zombie = (Mob) game.spawn("minecraft:zombie", 5);
        run("tick 1");
        ModList.get().addLoaded(List.of("mobchampions"));
        try {
            // what Mob Champions does to a mob it picks: puts its own gear on
            rider.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_SWORD));
            zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_SWORD));
            run("tick 1");
        } finally {
            var loaded = ModList.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            ((Set<?>) loaded.get(ModList.get())).remove("mobchampions");
        }
        assertEquals(item("kamenridercraft:kuuga_helmet"), rider.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertEquals(Items.IRON_SWORD, zombie.getItemBySlot(EquipmentSlot.HEAD).getItem(), "other mobs are left to it");
    }
}
