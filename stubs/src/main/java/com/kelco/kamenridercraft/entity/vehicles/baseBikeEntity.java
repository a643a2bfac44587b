// Stand-in for the KRC rider mod: a rideable bike. When it dies it drops VEHICLE_DROP (the item that summons it)
// unless that has been set to air.
package com.kelco.kamenridercraft.entity.vehicles;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class baseBikeEntity extends LivingEntity {
    public Item VEHICLE_DROP;

    public baseBikeEntity(EntityType<? extends baseBikeEntity> type, Level level, Item drop) {
        super(type, level);
        VEHICLE_DROP = drop;
    }

    @Override
    protected void dropAllDeathLoot(DamageSource source, List<ItemEntity> drops) {
        if (VEHICLE_DROP != null && VEHICLE_DROP != Items.AIR) drops.add(new ItemEntity(level(), getX(), getY(), getZ(), new ItemStack(VEHICLE_DROP)));
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("vehicle_drop")) VEHICLE_DROP = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("vehicle_drop")));
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("vehicle_drop", BuiltInRegistries.ITEM.getKey(VEHICLE_DROP == null ? Items.AIR : VEHICLE_DROP).toString());
    }
}
