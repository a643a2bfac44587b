// Stand-in for Minecraft: the zombie, a plain monster to fight.
package net.minecraft.world.entity.monster;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }

    @Override protected Map<Holder<Attribute>, Double> defaultAttributes() {
        Map<Holder<Attribute>, Double> m = super.defaultAttributes();
        m.put(Attributes.ATTACK_DAMAGE, 3.0);
        m.put(Attributes.ARMOR, 2.0);
        return m;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * Nothing is saved here, unlike Minecraft's zombie, which stores whether it is a baby and its
     * drowned conversion time.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
