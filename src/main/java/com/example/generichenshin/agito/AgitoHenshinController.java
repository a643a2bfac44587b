package com.example.generichenshin.agito;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.service.HenshinSequence;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Agito henshin: the "agito" timing animation at start, the armor at armorAppearTick, the end of
 * the lock and the animation at lockTicks ({@link HenshinSequence}). Timing from
 * {@code HenshinTimingConfig.rider("agito")}.
 */
public final class AgitoHenshinController {
    private static final HenshinSequence SEQUENCE = new HenshinSequence("Agito", AgitoHenshinController::isAgitoBelt,
            () -> HenshinSequence.Timing.of(HenshinTimingConfig.rider("agito")), null, p -> { }, p -> { });

    private AgitoHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return SEQUENCE.tryHenshin(player, isInitial); }

    public static void tick(ServerPlayer player) { SEQUENCE.tick(player); }

    public static boolean isActive(UUID uuid) { return SEQUENCE.isActive(uuid); }

    public static void clear(UUID uuid) { SEQUENCE.clear(uuid); }

    /** Rider name contains "agito", as AgitoSkillService and AgitoSlashService test it. */
    private static boolean isAgitoBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("agito");
    }
}
