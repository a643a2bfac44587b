/*
 * Tests the penalty for a transformed player taking a lethal mob hit: the player survives at 6
 * health, the armor is forced off, a penalty_cooldown effect and four vanilla effects are applied,
 * nearby mobs are hurt and the player is knocked back. While the equip lock lasts, henshin and the
 * default punch are refused silently, and a foreign armor piece is dropped if the inventory has no
 * room. A lethal hit from another source, or on an untransformed player, kills as usual.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PenaltyTest extends GameTest {
    /**
     * orElseThrow fails the test if the effect id is not registered.
     */
    private boolean has(String effectId) {
        return player.hasEffect(BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(effectId)).orElseThrow());
    }

    @Test
    void mobDefeatForcesTheArmorOff() {
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 5");
        LivingEntity zombie = (LivingEntity) game.spawn("minecraft:zombie", 2);
        // 100 damage is far above the 20 health a player has, so the hit is lethal.
        run("hurt 100", "tick 1");
        assertTrue(player.isAlive());
        assertEquals(6.0f, player.getHealth());
        assertTrue(slot(EquipmentSlot.HEAD).isEmpty() && slot(EquipmentSlot.CHEST).isEmpty() && slot(EquipmentSlot.LEGS).isEmpty());
        assertTrue(has("generic_henshin:penalty_cooldown"));
        assertTrue(player.hasEffect(MobEffects.DAMAGE_RESISTANCE) && player.hasEffect(MobEffects.ABSORPTION)
                && player.hasEffect(MobEffects.FIRE_RESISTANCE) && player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "caught in the explosion");
        // A Z below 0.5 shows the player was pushed back, away from where they were looking.
        assertTrue(player.getZ() < 0.5, "knocked back, away from the look");
        // The equip lock refuses the henshin and the default punch, without a word.
        assertEquals(List.of(), run("press henshin", "tick 5", "press punch", "tick 2"));
        assertTrue(slot(EquipmentSlot.HEAD).isEmpty());
        // The meter still at 300 shows the refused punch charged nothing.
        assertEquals(300, KrcCompat.getAbilityMeter(player));
    }

    @Test
    void theGrowingLockDropsAForeignPieceWhenTheInventoryIsFull() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100", "hurt 100", "tick 2");
        // Thirty-six stacks of 64 apples fill the 36 main inventory slots, leaving no room for the
        // iron helmet.
        for (int i = 0; i < 36; i++) player.getInventory().add(new ItemStack(Items.APPLE, 64));
        run("wear minecraft:iron_helmet head", "tick 1");
        // Exactly one iron helmet item must lie within 8 blocks: the piece the lock dropped.
        assertEquals(1, player.serverLevel().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8),
                e -> e.getItem().is(Items.IRON_HELMET)).size());
    }

    @Test
    void onlyALethalMobHitOnATransformedPlayerCounts() {
        // Five damage is not lethal, so the player stays transformed and no penalty applies.
        run("wear kamenridercraft:drive_driver", "press henshin", "tick 5", "hurt 5");
        assertTrue(KrcCompat.isTransformed(player));
        assertFalse(has("generic_henshin:penalty_cooldown"));
        // A generic damage source is not a mob hit, so 100 damage kills.
        player.hurt(player.damageSources().generic(), 100);
        run("tick 1");
        assertTrue(player.isDeadOrDying());
        // Not transformed: a mob's lethal hit kills as usual.
        player = game.newPlayer();
        run("hurt 100");
        assertTrue(player.isDeadOrDying());
    }
}
