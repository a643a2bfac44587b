// Stand-in for the KRC rider mod: its entity types: the bikes, the Auto Vajin robot and one hostile rider per belt
// of the item table (id = the rider name), which wears that belt and its armor.
package com.kelco.kamenridercraft.entity.mobs;

import com.kelco.kamenridercraft.entity.mobs.allies.AutoVajinRoboEntity;
import com.kelco.kamenridercraft.entity.vehicles.baseBikeEntity;
import com.kelco.kamenridercraft.item.ModdedItemCore;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MobsCore {
    public static final DeferredRegister<EntityType<?>> MOBS = DeferredRegister.create(Registries.ENTITY_TYPE, "kamenridercraft");

    public static final DeferredHolder<EntityType<?>, EntityType<baseBikeEntity>> BOOSTRIKER = bike("boostriker", "boost_buckle"),
            BEAT_CHASER = bike("beat_chaser", "beat_chaser"), AUTO_VAJIN = bike("auto_vajin", "auto_vajin");
    public static final DeferredHolder<EntityType<?>, EntityType<AutoVajinRoboEntity>> AUTO_VAJIN_ROBO = MOBS.register("auto_vajin_robo",
            () -> EntityType.Builder.<AutoVajinRoboEntity>of(AutoVajinRoboEntity::new, MobCategory.MISC).sized(1.0F, 2.5F).build("auto_vajin_robo"));

    static {
        for (String[] r : ModdedItemCore.RIDERS) MOBS.register(r[1], () -> EntityType.Builder.<RiderMobEntity>of(
                (type, level) -> new RiderMobEntity(type, level, r[0]), MobCategory.MONSTER).sized(0.6F, 1.95F).build(r[1]));
    }

    /** A bike that drops the item of the given id when it dies. */
    private static DeferredHolder<EntityType<?>, EntityType<baseBikeEntity>> bike(String id, String drop) {
        return MOBS.register(id, () -> EntityType.Builder.<baseBikeEntity>of((type, level) -> new baseBikeEntity(type, level,
                BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", drop))), MobCategory.MISC).sized(1.2F, 1.2F).build(id));
    }

    private MobsCore() { }
}
