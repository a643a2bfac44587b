// Stand-in for Minecraft: a kind of block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;
    private final boolean air;

    public Block(boolean air) {
        this.air = air;
        this.defaultState = new BlockState(this);
    }

    public Block() { this(false); }

    public BlockState defaultBlockState() { return defaultState; }
    public boolean isAir() { return air; }
    /** Whether the block keeps a block entity (chests, furnaces and the like). */
    public boolean hasBlockEntity() { return false; }
}
