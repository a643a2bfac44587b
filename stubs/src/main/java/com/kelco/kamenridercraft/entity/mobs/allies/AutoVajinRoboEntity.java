// Stand-in for the KRC rider mod: the Auto Vajin in its robot shape, an allied mob.
package com.kelco.kamenridercraft.entity.mobs.allies;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class AutoVajinRoboEntity extends PathfinderMob {
    public AutoVajinRoboEntity(EntityType<? extends AutoVajinRoboEntity> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
