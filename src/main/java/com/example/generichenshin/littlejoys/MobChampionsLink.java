package com.example.generichenshin.littlejoys;

/**
 * Which entity types count as KRC mobs for the Mob Champions link and the rider mob meter: every
 * type in KRC's namespace.
 */
public final class MobChampionsLink {
    private static final String KRC_NAMESPACE = "kamenridercraft";

    private MobChampionsLink() {}

    /** {@code typeId} is a full registry id, "namespace:path". */
    public static boolean isKrcMobTypeId(String typeId) {
        return typeId != null && typeId.startsWith(KRC_NAMESPACE + ":");
    }
}
