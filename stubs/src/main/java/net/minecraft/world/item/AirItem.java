// Stand-in for Minecraft: the item of empty stacks.
package net.minecraft.world.item;

public class AirItem extends Item {
    public AirItem(Properties properties) { super(properties); }
}
