package com.example.generichenshin.faiz;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.service.HenshinSequence;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;

/**
 * Faiz henshin, the sequence KaixaHenshinController copies: the "faiz" timing animation at start,
 * with the Faiz phone ({@value #PROP_ID}, tagged generic_henshin_temp) swapped into the main hand;
 * the armor with a chime and a glow at armorAppearTick; at lockTicks the held item is put back,
 * the lock ends and the animation stops ({@link HenshinSequence}). Timing from
 * {@code HenshinTimingConfig.rider("faiz")}.
 */
public final class FaizHenshinController {
    /** Faiz's counterpart of Kaixa's kamenridercraft:kaixa_phone. */
    private static final String PROP_ID = "kamenridercraft:faiz_phone";

    private static final HenshinSequence SEQUENCE = new HenshinSequence("Faiz", FaizHenshinController::isFaizBelt,
            () -> HenshinSequence.Timing.of(HenshinTimingConfig.rider("faiz")),
            belt -> BuiltInRegistries.ITEM.get(ResourceLocation.parse(PROP_ID)), p -> { },
            p -> p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f));

    private FaizHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return SEQUENCE.tryHenshin(player, isInitial); }

    public static void tick(ServerPlayer player) { SEQUENCE.tick(player); }

    public static void restoreMainHand(ServerPlayer player) { SEQUENCE.restoreMainHand(player); }

    public static boolean isActive(UUID uuid) { return SEQUENCE.isActive(uuid); }

    public static void clear(UUID uuid) { SEQUENCE.clear(uuid); }

    /** Rider name contains "faiz", as FaizCombatSkillModule and DecadeKickController test it (Kaixa does not match). */
    private static boolean isFaizBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("faiz");
    }
}
