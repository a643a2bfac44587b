/*
 * Puts the head, chest and leg pieces that a belt maps to onto a player, and takes them off again.
 * summonArmor fills empty slots from the inventory or with brand-new stacks. equipFromInventory
 * first tries the belt's stored set through ArmorStorageService, then falls back to inventory-only
 * equipping, which reports a missing piece instead of creating one. Methods returning a Component
 * use null both for success and for a silent stop under PenaltyService's equip lock; any other
 * value is a message for the player. On success they finish with setChanged and broadcastChanges
 * so the client sees the new slots.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ArmorService {
    private ArmorService() {
    }

    /**
     * All three slots are checked before any is touched, so a blocked slot leaves the player
     * unchanged. Only empty slots get filled, because a slot that passes canUseSlot already holds
     * the right item.
     */
    public static Component summonArmor(ServerPlayer player, Item belt) {
        if (PenaltyService.isEquipLocked(player)) {
            return null;
        }
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        if (helmet == null || chest == null || legs == null) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        if (!canUseSlot(player, EquipmentSlot.HEAD, helmet)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(helmet));
        }
        if (!canUseSlot(player, EquipmentSlot.CHEST, chest)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(chest));
        }
        if (!canUseSlot(player, EquipmentSlot.LEGS, legs)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(legs));
        }
        equipIfEmpty(player, EquipmentSlot.HEAD, helmet);
        equipIfEmpty(player, EquipmentSlot.CHEST, chest);
        equipIfEmpty(player, EquipmentSlot.LEGS, legs);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return null;
    }

    /**
     * Matches by item type only, so a stack with different enchantments or damage still counts. A
     * belt without a full mapping always gives false.
     */
    public static boolean isWearingFullArmor(ServerPlayer player, Item belt) {
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        if (helmet == null || chest == null || legs == null) {
            return false;
        }
        return isSlotWearing(player, EquipmentSlot.HEAD, helmet)
                && isSlotWearing(player, EquipmentSlot.CHEST, chest)
                && isSlotWearing(player, EquipmentSlot.LEGS, legs);
    }

    /**
     * Empties head, chest and legs whatever they hold, not only the belt's own pieces.
     */
    public static void unequipArmorToInventory(ServerPlayer player, Item belt) {
        unequipSlot(player, EquipmentSlot.HEAD);
        unequipSlot(player, EquipmentSlot.CHEST);
        unequipSlot(player, EquipmentSlot.LEGS);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * The stored-set path runs only when the FEET slot holds a belt that has a serial and a stored
     * snapshot. Otherwise, or when that summon returns an error, the plain inventory path decides
     * the result.
     */
    public static Component equipFromInventory(ServerPlayer player, Item belt) {
        if (PenaltyService.isEquipLocked(player)) return null;

        // 优先召唤该腰带存储的盔甲
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        if (!beltStack.isEmpty() && KrcCompat.isBelt(beltStack.getItem())) {
            String serial = KrcCompat.ensureBeltSerial(beltStack);
            if (serial != null && ArmorStorageService.hasStoredArmor(player, serial)) {
                Component storedErr = ArmorStorageService.summonStoredArmor(player, belt);
                if (storedErr == null) return null; // 成功从存储召唤
                // 存储召唤失败 → 走普通逻辑补装
            }
        }

        // Normal equip from inventory
        return equipFromInventoryPlain(player, belt);
    }

    /**
     * Slots are equipped in the order head, chest, legs and the method returns at the first
     * missing piece. Slots equipped before that point keep their new pieces.
     */
    private static Component equipFromInventoryPlain(ServerPlayer player, Item belt) {
        if (PenaltyService.isEquipLocked(player)) {
            return null;
        }
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        if (helmet == null || chest == null || legs == null) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        Component error = equipSlotFromInventory(player, EquipmentSlot.HEAD, helmet);
        if (error != null) {
            return error;
        }
        error = equipSlotFromInventory(player, EquipmentSlot.CHEST, chest);
        if (error != null) {
            return error;
        }
        error = equipSlotFromInventory(player, EquipmentSlot.LEGS, legs);
        if (error != null) {
            return error;
        }
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return null;
    }

    /**
     * Unlike the plain path, which moves a different worn piece into the inventory, this refuses
     * when any slot holds another item. It also never uses the stored set.
     */
    public static Component equipFromInventoryChecked(ServerPlayer player, Item belt) {
        if (PenaltyService.isEquipLocked(player)) {
            return null;
        }
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        if (helmet == null || chest == null || legs == null) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        if (!canUseSlot(player, EquipmentSlot.HEAD, helmet)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(helmet));
        }
        if (!canUseSlot(player, EquipmentSlot.CHEST, chest)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(chest));
        }
        if (!canUseSlot(player, EquipmentSlot.LEGS, legs)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(legs));
        }
        return equipFromInventoryPlain(player, belt);
    }

    /**
     * A non-empty slot is left alone. Otherwise one item is taken from the first matching
     * inventory stack, or a fresh stack is created when there is none.
     */
    private static void equipIfEmpty(ServerPlayer player, EquipmentSlot slot, Item item) {
        if (!player.getItemBySlot(slot).isEmpty()) {
            return;
        }

        Inventory inventory = player.getInventory();
        ItemStack found = findInInventory(inventory, item);
        if (!found.isEmpty()) {
            // The copy must come before the shrink. With a stack of 1, shrinking first would leave
            // count 0 and the copy would be empty.
            ItemStack equip = found.copy();
            equip.setCount(1);
            player.setItemSlot(slot, equip);
            found.shrink(1);
        } else {
            // 背包中没有时直接生成一件新的
            player.setItemSlot(slot, new ItemStack(item));
        }
    }

    private static boolean isSlotWearing(ServerPlayer player, EquipmentSlot slot, Item item) {
        ItemStack stack = player.getItemBySlot(slot);
        return !stack.isEmpty() && stack.getItem() == item;
    }

    private static boolean canUseSlot(ServerPlayer player, EquipmentSlot slot, Item desiredItem) {
        ItemStack current = player.getItemBySlot(slot);
        return current.isEmpty() || current.getItem() == desiredItem;
    }

    /**
     * When the inventory does not accept the stack, it is dropped as an item entity 5 blocks above
     * the player, and the slot is cleared either way.
     */
    private static void unequipSlot(ServerPlayer player, EquipmentSlot slot) {
        ItemStack stack = player.getItemBySlot(slot);
        if (stack.isEmpty()) {
            return;
        }
        if (player.getInventory().add(stack)) {
            player.setItemSlot(slot, ItemStack.EMPTY);
            return;
        }
        ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getY() + 5, player.getZ(), stack.copy());
        player.level().addFreshEntity(drop);
        player.setItemSlot(slot, ItemStack.EMPTY);
    }

    /**
     * A slot that already holds this item type returns success without touching the inventory. Any
     * other worn piece is displaced only once a replacement has been found.
     */
    private static Component equipSlotFromInventory(ServerPlayer player, EquipmentSlot slot, Item item) {
        ItemStack worn = player.getItemBySlot(slot);
        if (!worn.isEmpty() && worn.getItem() == item) {
            return null;
        }

        Inventory inventory = player.getInventory();
        ItemStack found = findInInventory(inventory, item);
        if (found.isEmpty()) {
            return Component.translatable("message.generic_henshin.missing_armor", itemName(item));
        }

        // equip is copied from found before shrink(1) reduces found, which for a single item
        // leaves it at count 0.
        ItemStack equip = found.copy();
        equip.setCount(1);
        // A different piece worn in the slot goes back to the inventory first.
        unequipSlot(player, slot);
        player.setItemSlot(slot, equip);
        found.shrink(1);
        return null;
    }

    /**
     * Returns the live inventory stack rather than a copy, so callers shrink it in place. The
     * first match in slot order wins.
     */
    private static ItemStack findInInventory(Inventory inventory, Item item) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() == item) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static Component itemName(Item item) {
        return net.minecraft.network.chat.Component.translatable(item.getDescriptionId());
    }
}
