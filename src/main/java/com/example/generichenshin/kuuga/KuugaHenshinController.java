package com.example.generichenshin.kuuga;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.service.HenshinSequence;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Kuuga henshin: the "kuuga" timing animation at start, the armor at armorAppearTick, the end of
 * the lock and the animation at lockTicks ({@link HenshinSequence}). Timing from
 * {@code HenshinTimingConfig.rider("kuuga")}.
 */
public final class KuugaHenshinController {
    /** The Arcle belts, as KuugaKickController and KuugaPunchService list them. */
    private static final Set<String> KUUGA_BELT_IDS = Set.of(
            "kamenridercraft:arcle", "kamenridercraft:manga_arcle");

    private static final HenshinSequence SEQUENCE = new HenshinSequence("Kuuga", KuugaHenshinController::isKuugaBelt,
            () -> HenshinSequence.Timing.of(HenshinTimingConfig.rider("kuuga")), null, p -> { }, p -> { });

    private KuugaHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return SEQUENCE.tryHenshin(player, isInitial); }

    public static void tick(ServerPlayer player) { SEQUENCE.tick(player); }

    public static boolean isActive(UUID uuid) { return SEQUENCE.isActive(uuid); }

    public static void clear(UUID uuid) { SEQUENCE.clear(uuid); }

    private static boolean isKuugaBelt(Item item) {
        if (!KrcCompat.isBelt(item)) return false;
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        if (key != null && KUUGA_BELT_IDS.contains(key.toString())) return true;
        String rider = KrcCompat.getRiderName(item);
        return rider != null && rider.toLowerCase().contains("kuuga");
    }
}
