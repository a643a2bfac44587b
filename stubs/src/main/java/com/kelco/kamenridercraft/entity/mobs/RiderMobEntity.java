// Stand-in for the KRC rider mod: a hostile rider, which appears wearing its belt and armor.
package com.kelco.kamenridercraft.entity.mobs;

import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RiderMobEntity extends PathfinderMob {
    public RiderMobEntity(EntityType<? extends RiderMobEntity> type, Level level, String belt) {
        super(type, level);
        if (BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", belt)) instanceof RiderDriverItem d) {
            setItemSlot(EquipmentSlot.FEET, new ItemStack(d));
            setItemSlot(EquipmentSlot.LEGS, new ItemStack(d.leggings));
            setItemSlot(EquipmentSlot.CHEST, new ItemStack(d.chestplate));
            setItemSlot(EquipmentSlot.HEAD, new ItemStack(d.helmet));
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
