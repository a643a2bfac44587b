package com.example.generichenshin.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 爆炸标记的施放者登记表：被标记实体 UUID → 施放者 UUID。
 * The explode effects read an entry once, when the mark detonates, and remove it then, so the
 * caster is spared by that one blast only.
 */
public final class ExplodeCasterRegistry {
    private static final Map<UUID, UUID> CASTERS = new ConcurrentHashMap<>();

    private ExplodeCasterRegistry() {}

    /** A later mark on the same victim replaces the earlier caster. */
    public static void put(UUID victim, UUID caster) {
        CASTERS.put(victim, caster);
    }

    public static UUID get(UUID victim) {
        return CASTERS.get(victim);
    }

    public static void remove(UUID victim) {
        CASTERS.remove(victim);
    }
}
