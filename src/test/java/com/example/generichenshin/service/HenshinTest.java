package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.generichenshin.GameTest;

import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.Test;

class HenshinTest extends GameTest {
    @Test
    void henshinKeySummonsTheBeltsArmor() {
        run("wear kamenridercraft:arcle", "press henshin", "tick 100");
        assertEquals(item("kamenridercraft:kuuga_helmet"), slot(EquipmentSlot.HEAD).getItem());
        assertEquals(item("kamenridercraft:kuuga_chestplate"), slot(EquipmentSlot.CHEST).getItem());
        assertEquals(item("kamenridercraft:kuuga_leggings"), slot(EquipmentSlot.LEGS).getItem());
    }
}
