// Stand-in for Minecraft: a block in place; blocks here have no properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean isAir() { return block.isAir(); }
    public boolean is(Block other) { return block == other; }
    public boolean hasBlockEntity() { return block.hasBlockEntity(); }
}
