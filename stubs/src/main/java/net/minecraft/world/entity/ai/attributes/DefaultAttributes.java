// Stand-in for Minecraft: the attributes each living entity type starts with, including the ones that mods add
// through the attribute modification event.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, Map<Holder<Attribute>, Double>> ADDED = new HashMap<>();

    public static void add(EntityType<?> type, Holder<Attribute> attribute, double base) {
        ADDED.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(attribute, base);
    }

    /** The type's own base values with the added ones on top. */
    public static Map<Holder<Attribute>, Double> forType(EntityType<?> type, Map<Holder<Attribute>, Double> own) {
        Map<Holder<Attribute>, Double> all = new LinkedHashMap<>(own);
        all.putAll(ADDED.getOrDefault(type, Map.of()));
        return all;
    }

    private DefaultAttributes() { }
}
