// Stand-in for Minecraft: the blocks of the flat world.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    /**
     * Only air and stone exist here, unlike Minecraft's full list.
     */
    public static final Block AIR = register("air", new Block(true));
    public static final Block STONE = register("stone", new Block());

    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block); }

    private Blocks() { }
}
