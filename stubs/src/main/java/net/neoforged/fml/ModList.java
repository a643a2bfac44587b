// Stand-in for NeoForge FML: the ids of the loaded mods, as the launcher names them.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
    public void addLoaded(Collection<String> modIds) { loaded.addAll(modIds); }
    public Set<String> getLoaded() { return Set.copyOf(loaded); }
}
