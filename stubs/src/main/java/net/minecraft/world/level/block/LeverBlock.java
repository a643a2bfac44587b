// Stand-in for Minecraft: a block kind players interact with (the flat world places none).
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
}
