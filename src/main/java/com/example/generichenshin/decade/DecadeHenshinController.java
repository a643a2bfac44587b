package com.example.generichenshin.decade;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.KrcSounds;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.service.HenshinSequence;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Decade henshin: KRC's Decade sound sequence and the "decade" timing animation at start, with
 * the Decade card ({@value #PROP_ID}, tagged generic_henshin_temp) swapped into the main hand as
 * Kaixa does with its phone; the armor at armorAppearTick; at lockTicks the held item is put back,
 * the lock ends and the animation stops ({@link HenshinSequence}). Timing from
 * {@code HenshinTimingConfig.rider("decade")}.
 */
public final class DecadeHenshinController {
    /** The card Decade holds up before loading it (the Decade form item, mapped to the Ride Booker). */
    private static final String PROP_ID = "kamenridercraft:decade_card";

    private static final HenshinSequence SEQUENCE = new HenshinSequence("Decade", DecadeHenshinController::isDecadeBelt,
            () -> HenshinSequence.Timing.of(HenshinTimingConfig.rider("decade")),
            belt -> BuiltInRegistries.ITEM.get(ResourceLocation.parse(PROP_ID)),
            p -> KrcSounds.queueHenshinSounds(p, "decade"), p -> { });

    private DecadeHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return SEQUENCE.tryHenshin(player, isInitial); }

    public static void tick(ServerPlayer player) { SEQUENCE.tick(player); }

    public static void restoreMainHand(ServerPlayer player) { SEQUENCE.restoreMainHand(player); }

    public static boolean isActive(UUID uuid) { return SEQUENCE.isActive(uuid); }

    public static void clear(UUID uuid) { SEQUENCE.clear(uuid); }

    /** Rider name contains "decade", as DecadeFormSkillBridge and DecadeKickController test it. */
    private static boolean isDecadeBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("decade");
    }
}
