package com.example.generichenshin.zio;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.KrcSounds;
import com.example.generichenshin.service.HenshinSequence;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Zi-O henshin. HenshinTimingConfig has no Zi-O entry, so the animation, sound and timing are
 * constants here, as in BlackSunHenshinController: sound and animation at start, the armor at
 * tick 60, the end of the lock and the animation at tick 80 ({@link HenshinSequence}).
 */
public final class ZioHenshinController {
    /** Player animation id broadcast, and sound path in the generic_henshin namespace played, when the henshin starts. */
    private static final String HENSHIN_ID = "zio_henshin";

    private static final HenshinSequence SEQUENCE = new HenshinSequence("Zio", ZioHenshinController::isZioBelt,
            () -> new HenshinSequence.Timing(HENSHIN_ID, 60, 80), null,
            p -> KrcSounds.playGeneric(p, HENSHIN_ID), p -> { });

    private ZioHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return SEQUENCE.tryHenshin(player, isInitial); }

    public static void tick(ServerPlayer player) { SEQUENCE.tick(player); }

    public static boolean isActive(UUID uuid) { return SEQUENCE.isActive(uuid); }

    public static void clear(UUID uuid) { SEQUENCE.clear(uuid); }

    /** Rider name contains "zi_o", as ZioKickController tests it. */
    private static boolean isZioBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("zi_o");
    }
}
