/*
 * Handles a server-side request to summon a Darkwing from a card held in either hand. serverSummon
 * checks, in order, that a card is held, that it is off cooldown, that the player is in a Knight
 * form (read from the belt in the feet slot), that a Dark Visor or Dark Shield is in the
 * inventory, and that the ability meter can pay. It stops at the first failed check. Only when all
 * pass does it spawn the entity in card mode, play effects and start the card's cooldown. Item and
 * belt lookups go through KrcCompat and another mod's registries, and any throwable they raise
 * counts as a failed check.
 */
package com.example.generichenshin.knight;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.ryuki.ContractMonsterEntity;
import com.example.generichenshin.service.AbilityMeterService;
import com.kelco.kamenridercraft.item.ModdedItemCore;
import com.kelco.kamenridercraft.item.heisei_phase_1.RyukiRiderItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 夜骑卡召唤服务 —— 黑暗蝙蝠降临（召唤黑暗翼）。
 */
public final class KnightCardSummonService {
    private KnightCardSummonService() {}

    /**
     * Cooldown in ticks, put on the card item itself, so it blocks every stack of that item.
     */
    private static final int SUMMON_COOLDOWN = 500;
    /**
     * Meter cost per summon, charged only outside creative mode.
     */
    private static final double SUMMON_ENERGY_COST = 200.0;
    private static final ResourceLocation SUMMON_SOUND =
        ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");

    public static void serverSummon(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        Item card = null;
        // The main hand wins when both hands hold a valid card, so only that hand's item gets the
        // cooldown.
        if (isDarkwingCard(main.getItem())) card = main.getItem();
        else if (isDarkwingCard(off.getItem())) card = off.getItem();
        if (card == null) return;
        if (player.getCooldowns().isOnCooldown(card)) {
            GenericHenshinMod.LOGGER.info("KnightCardSummon: {} 卡冷却中，拒绝召唤", player.getName().getString());
            return;
        }
        if (!isKnightTransformed(player)) {
            GenericHenshinMod.LOGGER.info("KnightCardSummon: {} 未变身夜骑，拒绝召唤", player.getName().getString());
            player.sendSystemMessage(Component.translatable("message.generic_henshin.darkwing_need_form"));
            return;
        }
        if (!hasDarkVisor(player)) {
            GenericHenshinMod.LOGGER.info("KnightCardSummon: {} 背包无黑暗召机，拒绝召唤", player.getName().getString());
            player.sendSystemMessage(Component.translatable("message.generic_henshin.darkwing_no_visor"));
            return;
        }
        if (!player.isCreative()) {
            // Energy is taken before the spawn, and the cooldown only after it. A refused charge
            // therefore leaves the card ready to use again.
            if (!AbilityMeterService.consume(player, SUMMON_ENERGY_COST,"KnightCard", "summon")) {
                player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
                return;
            }
        }
        Level lvl = player.level();
        if (lvl instanceof ServerLevel sl) {
            DarkwingEntity dw = new DarkwingEntity(GenericHenshinMod.DARKWING.get(), sl);
            dw.setup(player.getUUID(), ContractMonsterEntity.MODE_CARD);
            // Spawns 1.5 blocks above the player's feet, facing the player's yaw with zero pitch.
            dw.moveTo(player.getX(), player.getY() + 1.5, player.getZ(), player.getYRot(), 0f);
            sl.addFreshEntity(dw);
            // One explosion emitter with no spread, then 30 glow particles spread about half a
            // block around the same point.
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                player.getX(), player.getY()+1.5, player.getZ(),
                1, 0,0,0, 0);
            sl.sendParticles(ParticleTypes.GLOW,
                player.getX(), player.getY()+1.5, player.getZ(),
                30, 0.5, 0.6, 0.5, 0.05);
            // A null player argument means the caster hears the sound along with everyone nearby.
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(SUMMON_SOUND),
                SoundSource.PLAYERS, 1f, 1f);
            player.getCooldowns().addCooldown(card, SUMMON_COOLDOWN);
            player.sendSystemMessage(Component.translatable("message.generic_henshin.darkwing_summoned"));
            GenericHenshinMod.LOGGER.info("KnightCardSummon: {} 黑暗蝙蝠降临卡召唤黑暗翼（30s，冷却 {}t）",
                player.getName().getString(), SUMMON_COOLDOWN);
        }
    }

    /**
     * Accepts either of two registered Darkwing card items. Returns false when the compat layer
     * cannot initialise or a registry lookup throws.
     */
    public static boolean isDarkwingCard(Item item) {
        if (item == null) return false;
        if (!KrcCompat.ensureInit()) return false;
        try {
            return item == ModdedItemCore.DARKWING.get()
                || item == RyukiRiderItems.DARKWING_ADVENT.get();
        } catch (Throwable t) { return false; }
    }

    /**
     * A belt whose rider name contains "knight", in any case, always passes. A name containing
     * "decade" passes only if its current form id also contains "knight". Every other belt fails.
     */
    private static boolean isKnightTransformed(ServerPlayer player) {
        if (!KrcCompat.isTransformed(player)) return false;
        try {
            ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
            if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem())) return false;
            String name = KrcCompat.getRiderName(beltStack.getItem());
            if (name == null) return false;
            String low = name.toLowerCase();
            if (low.contains("knight")) return true;
            if (low.contains("decade")) {
                String fid = currentFormId(player, beltStack);
                return fid != null && fid.toLowerCase().contains("knight");
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    private static boolean hasDarkVisor(ServerPlayer player) {
        try {
            return player.getInventory().countItem(RyukiRiderItems.DARK_VISOR.get()) > 0
                || player.getInventory().countItem(RyukiRiderItems.DARK_SHIELD.get()) > 0;
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns the first non-empty id in form slots 0 to 5 that is not a base form. If there is
     * none, it returns the last form saved for this player and belt serial. If that is also
     * missing, it returns the first base form id, or "" when the list is empty.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        java.util.List<String> basicIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        try {
            for (int i = 0; i < 6; i++) {
                String fid = KrcCompat.getFormItemId(belt, i);
                if (fid != null && !fid.isEmpty() && !basicIds.contains(fid)) return fid;
            }
        } catch (Throwable ignored) {}
        try {
       	 String serial = KrcCompat.ensureBeltSerial(belt);
       	 String last = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (last != null && !last.isEmpty()) return last;
            java.util.List<String> menu = KrcCompat.getBeltBaseFormIds(belt.getItem());
            return menu.isEmpty() ? "" : menu.get(0);
        } catch (Throwable t) { return ""; }
    }
}
