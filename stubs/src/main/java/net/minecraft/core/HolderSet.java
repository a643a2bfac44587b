// Stand-in for Minecraft: a fixed set of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> holders();

    default boolean contains(Holder<T> holder) { return holders().stream().anyMatch(h -> h.is(holder)); }
    default int size() { return holders().size(); }
    @Override default Iterator<Holder<T>> iterator() { return holders().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return () -> list;
    }
}
