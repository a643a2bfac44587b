// Stand-in for NeoForge: a kind of data attached to entities, with the default a holder starts with.
package net.neoforged.neoforge.attachment;

import java.util.function.Function;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Function<Object, T> defaultValue;

    private AttachmentType(Function<Object, T> defaultValue) { this.defaultValue = defaultValue; }

    public T createDefault(Object holder) { return defaultValue.apply(holder); }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(h -> defaultValue.get()); }

    public static final class Builder<T> {
        private final Function<Object, T> defaultValue;

        private Builder(Function<Object, T> defaultValue) { this.defaultValue = defaultValue; }

        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue); }
    }
}
