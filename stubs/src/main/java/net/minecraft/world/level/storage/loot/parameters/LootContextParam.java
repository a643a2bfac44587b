// Stand-in for Minecraft: a named value a loot context may carry.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {
}
