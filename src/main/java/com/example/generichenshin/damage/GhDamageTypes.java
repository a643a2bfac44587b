/*
 * Defines one resource key in the damage-type registry so server code can look up that damage type
 * by key.
 */
package com.example.generichenshin.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Generic server-side damage types for Generic Henshin.
 * Resource key: {@code generic_henshin:gh_magic}.
 */
public final class GhDamageTypes {

    /**
     * The key only names the type; the type itself comes from the registry.
     */
    public static final ResourceKey<DamageType> GH_MAGIC = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "gh_magic"));

    private GhDamageTypes() {}
}
