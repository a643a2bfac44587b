/*
 * Summons a Ryuga Dragreder entity for a player who uses a Dragblacker card. The checks run in a
 * fixed order: card in hand, card cooldown, Ryuga or Decade-Ryuki transformation, a visor in the
 * inventory, then energy. Any failed check stops the summon, and energy is only taken once all
 * earlier checks pass. On success the entity is spawned above the player with particles and a
 * sound, and the cooldown is put on the card item that was used.
 */
package com.example.generichenshin.ryuga;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.ryuki.ContractMonsterEntity;
import com.example.generichenshin.service.AbilityMeterService;
import com.kelco.kamenridercraft.item.ModdedItemCore;
import com.kelco.kamenridercraft.item.heisei_phase_1.RyukiRiderItems;

import java.util.List;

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

/***
 * 龙骑卡牌召唤服务。
 *
 * <p>前置校验：
 * <ol>
 *   <li>玩家主手或副手持有 {@link ModdedItemCore#DRAGREDER} 或 {@link RyukiRiderItems#DRAGBLACKER_ADVENT}，且该卡不在冷却中</li>
 *   <li>玩家当前变身为 Ryuga，或处于 Ryuki 形态的 Decade</li>
 *   <li>背包内有 {@link RyukiRiderItems#BLACK_DRAG_VISOR} 或 {@link RyukiRiderItems#BLACK_DRAG_VISOR_ZWEI}</li>
 *   <li>非创造模式时需消耗能量</li>
 * </ol>
 */
public final class RyugaCardSummonService {

    /**
     * Measured in ticks, because it is passed to the item cooldown tracker.
     */
    private static final int    SUMMON_COOLDOWN = 500;    // 25 秒
    /**
     * Taken from the ability meter on each summon. It is skipped in creative mode.
     */
    private static final double SUMMON_ENERGY_COST = 200.0;

    private static final ResourceLocation SUMMON_SOUND = ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");

    private RyugaCardSummonService() {}

    public static void serverSummon(ServerPlayer player) {
        // 1) 卡牌物品：主手优先，其次副手
        Item useCardItem = null;
        // The main hand is checked first. If both hands hold a valid card, the cooldown is applied
        // to the main-hand item.
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        if (isDragblackerCard(mainHand.getItem())) useCardItem = mainHand.getItem();
        else if (isDragblackerCard(offHand.getItem())) useCardItem = offHand.getItem();
        if (useCardItem == null) return;

        // 2) 服务端自管冷却
        if (player.getCooldowns().isOnCooldown(useCardItem)) {
            GenericHenshinMod.LOGGER.info("RyugaCardSummon: {} 卡冷却中，拒绝召唤",
                    player.getName().getString());
            return;
        }

        // 3) 变身状态校验：必须变身 Ryuga，或 Decade 处于 Ryuki 形态
        if (!isRyugaTransformed(player)) {
            GenericHenshinMod.LOGGER.info("RyugaCardSummon: {} 未变身龙骑，拒绝召唤",
                    player.getName().getString());
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin.dragreder_need_form"));
            return;
        }

        // 4) 背包内需有 Black Drag Visor（或 Zwei）
        if (!hasDragblacker(player)) {
            GenericHenshinMod.LOGGER.info("RyugaCardSummon: {} 背包无龙召机，拒绝召唤",
                    player.getName().getString());
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin.dragreder_no_visor"));
            return;
        }

        // 5) 能量消耗
        if (!player.isCreative()) {
            // If consume returns false, the summon stops and no cooldown is set. This message is
            // shown directly rather than through ServerPayloadHandler.send, so its key is not
            // filtered here.
            if (!AbilityMeterService.consume(player, SUMMON_ENERGY_COST, "RyugaCard", "summon")) {
                player.displayClientMessage(
                        Component.translatable("message.generic_henshin.energy_insufficient"),
                        true);
                return;
            }
        }

        // 6) 直接实例化 RyugaDragrederEntity
        Level level = player.level();
        if (level instanceof ServerLevel serverLevel) {
            RyugaDragrederEntity entity = new RyugaDragrederEntity(GenericHenshinMod.RYUGA_DRAGREDER.get(), serverLevel);
            // The entity is tied to the player by UUID and set to card mode before it is added to
            // the world.
            entity.setup(player.getUUID(), ContractMonsterEntity.MODE_CARD);
            // It spawns 1.5 blocks above the player's feet, facing the player's yaw with a pitch
            // of zero.
            entity.moveTo(player.getX(), player.getY() + 1.5, player.getZ(),
                    player.getYRot(), 0.0F);
            serverLevel.addFreshEntity(entity);

            // One explosion emitter with no spread, then 30 glow particles spread 0.5, 0.6 and 0.5
            // blocks on each axis at speed 0.05.
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    player.getX(), player.getY() + 1.5, player.getZ(),
                    1, 0.0, 0.0, 0.0, 0.0);
            serverLevel.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.5, player.getZ(),
                    30, 0.5, 0.6, 0.5, 0.05);// 播放召唤音效
            // A null player argument sends the sound to every nearby player, including the
            // summoner.
            serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvent.createVariableRangeEvent(SUMMON_SOUND), SoundSource.PLAYERS, 1.0F, 1.0F);
            // 7) 设冷却 + 提示
            player.getCooldowns().addCooldown(useCardItem, SUMMON_COOLDOWN);
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin.dragreder_summoned"));
            GenericHenshinMod.LOGGER.info(
                    "RyugaCardSummon: {} 无双龙降临卡召唤无双龙（30s，冷却 {}t）",
                    player.getName().getString(), SUMMON_COOLDOWN);
        }
    }

    /**
     * Returns false when the item is null, when KrcCompat fails to initialise, or when reading the
     * card registry entries throws.
     */
    public static boolean isDragblackerCard(Item item) {
        if (item == null) return false;
        if (!KrcCompat.ensureInit()) return false;
        try {
            return item == ModdedItemCore.DRAGREDER.get()
                    || item == RyukiRiderItems.DRAGBLACKER_ADVENT.get();
        } catch (Throwable ignored) { return false; }
    }

    /** 玩家当前是否变身为 Ryuga，或处于 Ryuki 形态的 Decade */
    private static boolean isRyugaTransformed(ServerPlayer player) {
        // A rider-name match alone is not enough; the player must first be transformed according
        // to KrcCompat.
        if (!KrcCompat.isTransformed(player)) return false;
        try {
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String riderId = KrcCompat.getRiderName(belt.getItem());
            if (riderId == null) return false;
            // The match is on substrings, so any rider name containing "ryuga" in any letter case
            // passes. A Decade name passes only if the current form id contains "ryuki".
            String lower = riderId.toLowerCase();
            if (lower.contains("ryuga")) {
                return true;
            }
            if (lower.contains("decade")) {
                String formId = currentFormId(player, belt);
                return formId != null && formId.toLowerCase().contains("ryuki");
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /** 玩家背包内是否有 BLACK_DRAG_VISOR 或 BLACK_DRAG_VISOR_ZWEI */
    private static boolean hasDragblacker(ServerPlayer player) {
        // Uses countItem over the whole inventory, so a visor anywhere in it counts. Any exception
        // counts as having no visor.
        try {
            return player.getInventory().countItem(RyukiRiderItems.BLACK_DRAG_VISOR.get()) > 0
                    || player.getInventory().countItem(RyukiRiderItems.BLACK_DRAG_VISOR_ZWEI.get()) > 0;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Finds the belt's current form. First it takes the first non-empty id in slots 0 to 5 that is
     * not a base form. Failing that, it uses the form last saved for this player and belt serial,
     * then the first base form, then an empty string. For example, if slot 0 holds a base id and
     * slot 1 holds a Ryuki id, it returns the slot 1 id.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        try {
            List<String> baseFormIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
            for (int i = 0; i < 6; i++) {
                String id = KrcCompat.getFormItemId(belt, i);
                if (id != null && !id.isEmpty() && !baseFormIds.contains(id)) return id;
            }
        } catch (Throwable ignored) {}
        // This fallback runs when the slot scan finds nothing or throws. It never returns null, so
        // the caller's null check matters only for consistency.
        try {
            String serial = KrcCompat.ensureBeltSerial(belt);
            String form = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (form != null && !form.isEmpty()) return form;
            List<String> baseFormIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
            return baseFormIds.isEmpty() ? "" : baseFormIds.get(0);
        } catch (Throwable ignored) {
            return "";
        }
    }

}
