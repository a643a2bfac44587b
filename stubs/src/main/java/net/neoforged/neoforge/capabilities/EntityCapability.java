// Stand-in for NeoForge: a named capability that entities may offer; mods register providers per entity type.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class EntityCapability<T, C> {
    private static final Map<ResourceLocation, EntityCapability<?, ?>> BY_NAME = new ConcurrentHashMap<>();
    private final ResourceLocation name;
    private final Class<T> type;
    private final List<BiFunction<Entity, C, T>> providers = new CopyOnWriteArrayList<>();

    private EntityCapability(ResourceLocation name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> type) {
        return (EntityCapability<T, Void>) BY_NAME.computeIfAbsent(name, n -> new EntityCapability<>(n, type));
    }

    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return type; }

    /** A provider answers for the entities it knows, null for the others. */
    public void registerProvider(BiFunction<Entity, C, T> provider) { providers.add(provider); }

    /**
     * NeoForge keeps providers per entity type, but this stub asks every registered provider about
     * every entity, and the first non-null answer wins.
     */
    public T getCapability(Entity entity, C context) {
        for (BiFunction<Entity, C, T> p : providers) {
            T value = p.apply(entity, context);
            if (value != null) return value;
        }
        return null;
    }
}
