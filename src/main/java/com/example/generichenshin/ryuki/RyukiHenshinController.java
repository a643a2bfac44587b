package com.example.generichenshin.ryuki;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.service.HenshinSequence;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Ryuki henshin: the "ryuki" timing animation at start, the armor at armorAppearTick, the end of
 * the lock and the animation at lockTicks ({@link HenshinSequence}). Timing from
 * {@code HenshinTimingConfig.rider("ryuki")}.
 * No prop is swapped in (HenshinService calls no restoreMainHand for Ryuki).
 */
public final class RyukiHenshinController {
    private static final HenshinSequence SEQUENCE = new HenshinSequence("Ryuki", RyukiHenshinController::isRyukiBelt,
            () -> HenshinSequence.Timing.of(HenshinTimingConfig.rider("ryuki")), null, p -> { }, p -> { });

    private RyukiHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return SEQUENCE.tryHenshin(player, isInitial); }

    public static void tick(ServerPlayer player) { SEQUENCE.tick(player); }

    public static boolean isActive(UUID uuid) { return SEQUENCE.isActive(uuid); }

    public static void clear(UUID uuid) { SEQUENCE.clear(uuid); }

    /** Rider name contains "ryuki", as RyukiSkillService and RyukiCardSummonService test it (Ryuga does not match). */
    private static boolean isRyukiBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("ryuki");
    }
}
