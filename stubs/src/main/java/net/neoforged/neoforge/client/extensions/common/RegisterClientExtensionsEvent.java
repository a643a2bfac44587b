// Stand-in for NeoForge: the mod-bus event on which mods attach client extensions (such as a custom renderer) to
// their items; they are looked up per item afterwards.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    private static final Map<Item, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) ITEMS.put(item, extensions);
    }

    /** The extensions registered for the item, or the default (none). */
    public static IClientItemExtensions of(Item item) { return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT); }
}
