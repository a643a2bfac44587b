/*
 * Routes attacks by a transformed Decade player whose belt holds a Faiz or Blade form card to
 * those riders' sword skill modules. There are three entry paths: post-damage events from the
 * NeoForge event bus, combat first hits through a hook registered with MightyCombatService, and
 * the empty-slash handlers that other code calls. Every path first passes isDecadeWithCard.
 * install must run once so that the event listener and the hook are both in place. The Faiz cards
 * are checked before the Blade cards, so at most one skill fires per call.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.blade.combat.BladeCombatSkillModule;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.faiz.combat.FaizCombatSkillModule;
import com.example.generichenshin.service.MightyCombatService;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Decade form-card attack bridge for Generic Henshin: maps Faiz/Blade form cards to
 * those riders' sword skills on damage dealt, on combat first hit and on empty slashes.
 */
public final class DecadeFormSkillBridge {

    /**
     * These are compared only with the path of the card's registry id, so a card with one of these
     * paths matches whatever its namespace.
     */
    private static final Set<String> BLADE_CARDS = Set.of("blade_ace_card", "blade_jack_card", "blade_king_card");
    private static final Set<String> FAIZ_CARDS = Set.of("faiz_card", "faiz_axel_card", "faiz_blaster_card");

    private static volatile boolean installed = false;

    private DecadeFormSkillBridge() {}

    public static void install() {
        // A repeated call returns here, so the class listener and the hook are not registered a
        // second time.
        if (installed) return;
        installed = true;

        // Registering the class itself makes its static @SubscribeEvent methods the handlers.
        NeoForge.EVENT_BUS.register(DecadeFormSkillBridge.class);
        DecadeFirstHitHook.install();
    }

    // ── (1) Damage dealt by a Decade player: LivingDamageEvent.Post ──────

    @SubscribeEvent
    public static void onAttackHit(LivingDamageEvent.Post event) {
        // The entity that caused the damage is tried first; the direct entity is the fallback when
        // the cause is not a server player.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof ServerPlayer)) {
            attacker = event.getSource().getDirectEntity();
        }
        if (!(attacker instanceof ServerPlayer sp)) return;

        // A Faiz card match returns even when the held item is not a Faiz sword, so the Blade
        // branch is never tried for that player.
        if (isDecadeWithCard(sp, FAIZ_CARDS)) {
            if (FaizCombatSkillModule.isFaizSword(sp.getMainHandItem())) {
                FaizCombatSkillModule.trySlash(sp);
            }
            return;
        }
        if (isDecadeWithCard(sp, BLADE_CARDS)) {
            if (BladeCombatSkillModule.isBladeSword(sp.getMainHandItem())) {
                BladeCombatSkillModule.tryBladeSlash(sp);
            }
            return;
        }
    }

    // ── (2) Combat first hit via CombatHitHook ────────────

    /**
     * Hook registered via {@link MightyCombatService#registerCombatHitHook}; on a combat first hit
     * it triggers the stab skill matching the equipped card.
     */
    private static final class DecadeFirstHitHook implements CombatHitHook {
        /**
         * A single shared instance is what gets registered with the combat service.
         */
        private static final DecadeFirstHitHook INSTANCE = new DecadeFirstHitHook();

        static void install() {
            MightyCombatService.registerCombatHitHook(INSTANCE);
        }

        @Override
        public void onCombatFirstHit(ServerPlayer player) {
            // Unlike the damage and empty-slash paths, this path checks no held item; the stab
            // skills run on the card check alone.
            if (isDecadeWithCard(player, FAIZ_CARDS)) {
                FaizCombatSkillModule.tryStabInternal(player);
                return;
            }
            if (isDecadeWithCard(player, BLADE_CARDS)) {
                BladeCombatSkillModule.tryBladeStab(player);
            }
        }
    }

    // ── (3) Empty slashes ──────────────

    /** Blade-card empty-slash entry: slashes if Decade holds a Blade card and a Blade sword. */
    public static void handleBladeEmptySlash(ServerPlayer player) {
        if (!isDecadeWithCard(player, BLADE_CARDS)) return;
        if (!BladeCombatSkillModule.isBladeSword(player.getMainHandItem())) return;
        BladeCombatSkillModule.tryBladeSlash(player);
    }

    /** Faiz-card empty-slash entry: slashes if Decade holds a Faiz card and a Faiz sword. */
    public static void handleFaizEmptySlash(ServerPlayer player) {
        if (!isDecadeWithCard(player, FAIZ_CARDS)) return;
        if (!FaizCombatSkillModule.isFaizSword(player.getMainHandItem())) return;
        FaizCombatSkillModule.trySlash(player);
    }

    // ── Shared helper: Decade + matching card equipped ─────────────────────────────────────

    public static boolean isDecadeWithCard(ServerPlayer player, Set<String> cards) {
        try {
            // The compat layer must be initialised and the player transformed; otherwise the
            // result is false.
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
            ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
            if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem())) return false;
            String rider = KrcCompat.getRiderName(beltStack.getItem());
            // This is a case-insensitive substring test, so any rider name containing "decade"
            // passes.
            if (rider == null || !rider.toLowerCase().contains("decade")) return false;
            // Index 1 is the form slot read from the belt stack.
            Item card = KrcCompat.getFormItem(beltStack, 1);
            if (card == null) return false;
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(card);
            if (id == null) return false;
            // For example, a card id whose path is "faiz_axel_card" is in FAIZ_CARDS, so the
            // result is true.
            return cards.contains(id.getPath());
        } catch (Throwable th) {
            GenericHenshinMod.LOGGER.debug("DecadeBridge: card check failed: {}", th.toString());
            return false;
        }
    }
}
