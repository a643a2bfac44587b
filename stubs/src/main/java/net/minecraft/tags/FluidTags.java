// Stand-in for Minecraft: fluid tags.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class FluidTags {
    /**
     * Typed over Object here; Minecraft's WATER is a TagKey<Fluid>.
     */
    public static final TagKey<Object> WATER = TagKey.create(ResourceKey.<Object>createRegistryKey(ResourceLocation.withDefaultNamespace("fluid")), ResourceLocation.withDefaultNamespace("water"));

    private FluidTags() { }
}
