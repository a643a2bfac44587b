package com.example.generichenshin.ichigo;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.KrcSounds;
import com.example.generichenshin.service.HenshinSequence;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Ichigo henshin. HenshinTimingConfig has no Ichigo entry, so the animation, sound and timing are
 * constants here, as in BlackSunHenshinController: sound and animation at start, the armor at
 * tick 40, the end of the lock and the animation at tick 60 ({@link HenshinSequence}).
 */
public final class IchigoHenshinController {
    /** Player animation id broadcast, and sound path in the generic_henshin namespace played, when the henshin starts. */
    private static final String HENSHIN_ID = "ichigo_henshin";

    private static final HenshinSequence SEQUENCE = new HenshinSequence("Ichigo", IchigoHenshinController::isIchigoBelt,
            () -> new HenshinSequence.Timing(HENSHIN_ID, 40, 60), null,
            p -> KrcSounds.playGeneric(p, HENSHIN_ID), p -> { });

    private IchigoHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return SEQUENCE.tryHenshin(player, isInitial); }

    public static void tick(ServerPlayer player) { SEQUENCE.tick(player); }

    public static boolean isActive(UUID uuid) { return SEQUENCE.isActive(uuid); }

    public static void clear(UUID uuid) { SEQUENCE.clear(uuid); }

    /**
     * Rider name contains "ichigo". No skill tests Ichigo, so the key is inferred from KRC's
     * lowercase rider keys (e.g. "zi_o") and the krc_curios_delight:ichigo_mask id.
     */
    private static boolean isIchigoBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("ichigo");
    }
}
