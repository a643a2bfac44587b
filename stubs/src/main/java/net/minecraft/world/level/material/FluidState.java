// Stand-in for Minecraft: the fluid at a position; the flat world has none.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() { return true; }
    public boolean is(TagKey<?> tag) { return false; }
}
