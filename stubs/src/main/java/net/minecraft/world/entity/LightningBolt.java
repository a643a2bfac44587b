// Stand-in for Minecraft: a lightning bolt; a visual-only bolt harms nothing and both vanish after a few ticks.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean isVisualOnly() { return visualOnly; }

    @Override public void tick() {
        super.tick();
        if (!visualOnly && tickCount == 1 && level() != null && !level().isClientSide()) {
            // Minecraft strikes every entity in range through thunderHit and sets fire blocks;
            // this stub only hurts and ignites living entities.
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(3, 6, 3), x -> x instanceof LivingEntity)) {
                e.hurt(level().damageSources().lightningBolt(), 5.0F);
                e.igniteForSeconds(8);
            }
        }
        if (tickCount >= 3) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
