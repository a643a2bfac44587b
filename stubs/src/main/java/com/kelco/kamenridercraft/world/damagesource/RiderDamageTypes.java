// Stand-in for the KRC rider mod: its damage type, added to the damage type registry when the class loads.
package com.kelco.kamenridercraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class RiderDamageTypes {
    public static final ResourceKey<DamageType> RIDER_KICK =
            DamageTypes.register(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "rider_kick"), "rider_kick");

    private RiderDamageTypes() { }
}
