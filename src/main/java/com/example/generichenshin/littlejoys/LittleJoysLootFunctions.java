/*
 * Declares a deferred loot function register. Its entries exist only once LittleJoysAddonMod.init
 * has attached it to the mod event bus.
 */
package com.example.generichenshin.littlejoys;

import com.example.generichenshin.GenericHenshinMod;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Loot function types of the Little Joys add-on; loot tables name them as
 * {@code generic_henshin:spawn_rider_mob}.
 */
public final class LittleJoysLootFunctions {
    public static final DeferredRegister<LootItemFunctionType<?>> LOOT_FUNCTIONS =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, GenericHenshinMod.MODID);

    /**
     * The supplier resolves only after the registry event has run. Calling get earlier fails. The
     * type decodes loot table entries with SpawnRiderMobFunction.CODEC.
     */
    public static final Supplier<LootItemFunctionType<SpawnRiderMobFunction>> SPAWN_RIDER_MOB =
            LOOT_FUNCTIONS.register("spawn_rider_mob", () -> new LootItemFunctionType<>(SpawnRiderMobFunction.CODEC));

    private LittleJoysLootFunctions() {}
}
