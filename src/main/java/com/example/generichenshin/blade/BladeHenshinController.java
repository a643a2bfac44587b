package com.example.generichenshin.blade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.service.HenshinSequence;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Blade henshin: the "blade" timing animation at start, with the belt's base card (its default
 * form item, tagged generic_henshin_temp) swapped into the main hand as Kaixa does with its phone,
 * and the card-gate entity when {@code HenshinConfig.isBladeCardEffectEnabled()}; the armor at
 * armorAppearTick; at lockTicks the held item is put back, the lock ends and the animation stops
 * ({@link HenshinSequence}). Timing from {@code HenshinTimingConfig.rider("blade")}.
 */
public final class BladeHenshinController {
    /** The card gate spawns this far ahead of the player, facing the same way. */
    private static final double GATE_DISTANCE = 2.0;

    private static final HenshinSequence SEQUENCE = new HenshinSequence("Blade", BladeHenshinController::isBladeBelt,
            () -> HenshinSequence.Timing.of(HenshinTimingConfig.rider("blade")), KrcCompat::getDefaultFormItem,
            BladeHenshinController::spawnCardGate, p -> { });

    private BladeHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) { return SEQUENCE.tryHenshin(player, isInitial); }

    public static void tick(ServerPlayer player) { SEQUENCE.tick(player); }

    public static void restoreMainHand(ServerPlayer player) { SEQUENCE.restoreMainHand(player); }

    public static boolean isActive(UUID uuid) { return SEQUENCE.isActive(uuid); }

    public static void clear(UUID uuid) { SEQUENCE.clear(uuid); }

    /** Rider name contains "blade" but not "blades", as BladeTackleService and DecadeKickController test it. */
    private static boolean isBladeBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("blade") && !rider.toLowerCase().contains("blades");
    }

    /** Off only hides the card passing through; animation and armor timing stay the same. */
    private static void spawnCardGate(ServerPlayer player) {
        if (HenshinConfig.isBladeCardEffectEnabled() && player.level() instanceof ServerLevel level) {
            BladeHenshinEffectEntity gate = GenericHenshinMod.BLADE_HENSHIN_EFFECT.get().create(level);
            if (gate != null) {
                Vec3 ahead = Vec3.directionFromRotation(0.0F, player.getYRot()).scale(GATE_DISTANCE);
                gate.moveTo(player.getX() + ahead.x, player.getY(), player.getZ() + ahead.z, player.getYRot(), 0.0F);
                gate.setup(player.getUUID());
                level.addFreshEntity(gate);
            }
        }
    }
}
