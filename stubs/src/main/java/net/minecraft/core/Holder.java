// Stand-in for Minecraft: a reference to a registry value; two holders are the same when they hold the same value.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default boolean is(Holder<T> other) { return other != null && other.value() == value(); }

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    /**
     * The lambda equals only itself, unlike Minecraft's direct holder, a record equal to another
     * holding an equal value.
     */
    static <T> Holder<T> direct(T value) { return () -> value; }

    /** A holder owned by a registry: its key and, once registered, its value. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value " + key);
            return value;
        }
        @Override public boolean isBound() { return value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        /**
         * Equality is by the held object, unlike Minecraft, where a Reference equals only itself.
         */
        @Override public boolean equals(Object o) { return o instanceof Holder<?> h && h.isBound() && isBound() && h.value() == value; }
        @Override public int hashCode() { return value == null ? key.hashCode() : System.identityHashCode(value); }
        @Override public String toString() { return "Reference{" + key + "}"; }
    }
}
