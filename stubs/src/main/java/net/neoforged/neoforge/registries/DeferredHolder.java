// Stand-in for NeoForge: a registry entry named before it exists; usable once its registry event has run.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    void bind(T value) { this.value = value; }

    @Override public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    @Override public R value() { return get(); }
    @Override public boolean isBound() { return value != null; }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    public ResourceKey<R> getKey() { return key; }
    public ResourceLocation getId() { return key.location(); }
    /**
     * Holders are equal here only when both are bound to the same value object, and the hash
     * follows the bound value, whereas NeoForge compares and hashes the registry key.
     */
    @Override public boolean equals(Object o) { return o instanceof Holder<?> h && isBound() && h.isBound() && h.value() == value; }
    @Override public int hashCode() { return value == null ? key.hashCode() : System.identityHashCode(value); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
