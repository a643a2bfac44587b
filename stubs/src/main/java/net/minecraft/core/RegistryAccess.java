// Stand-in for Minecraft: the registries of a running game: the built-in ones plus the data-driven damage types.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageTypes;

public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> key) {
        // Damage types are the only data-driven registry here, unlike Minecraft, whose running
        // game also holds biomes and other data-driven registries.
        if (key == (Object) Registries.DAMAGE_TYPE) return Optional.of((Registry<T>) DamageTypes.REGISTRY);
        return Optional.ofNullable((Registry<T>) BuiltInRegistries.REGISTRY.get(key.location()));
    }

    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registry(key);
    }
}
