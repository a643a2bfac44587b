/*
 * Keeps a snapshot of a belt's worn armor set in the player's persistent data, keyed by the belt's
 * serial, and later restores those exact stacks with all their data. storeWornArmor saves the set
 * and removes it from the body. summonStoredArmor puts it back and raises a summoned-out flag
 * under a second compound. While that flag is up, checkArmorMissing deletes the snapshot once the
 * worn set stops matching the belt's mapping. The belt stack itself also gets a custom-data flag
 * when a set is stored from it. Every writer reads a compound, edits it, and puts it back under
 * the same key.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * 保存 / 召唤 / 追踪腰带绑定的盔甲套装。
 * 盔甲完整保存（含附魔）到 player.getPersistentData().getCompound("GH_Armor_Storage_v1")。
 * Key 为腰带的序列号；召唤后存储保留，仅在快照残缺或已召唤的盔甲丢失时清除。
 */
public final class ArmorStorageService {
    /**
     * Root compound layout: belt serial mapped to a compound with head, chest and legs entries,
     * each a saved ItemStack.
     */
    public static final String STORAGE_ROOT = "GH_Armor_Storage_v1";
    private static final String KEY_HEAD = "head";
    private static final String KEY_CHEST = "chest";
    private static final String KEY_LEGS = "legs";
    /**
     * Compound of belt serials whose snapshot is currently worn; only the presence of a key is
     * checked, never its value.
     */
    private static final String SUMMONED_OUT_KEY = "GH_Summoned_Out";

    private ArmorStorageService() {
    }

    /**
     * A null or empty serial gives false. A player with no storage yet also gives false, because
     * getCompound hands back an empty compound.
     */
    public static boolean hasStoredArmor(ServerPlayer player, String beltSerial) {
        if (beltSerial == null || beltSerial.isEmpty()) {
            return false;
        }
        CompoundTag storage = player.getPersistentData().getCompound(STORAGE_ROOT);
        return storage.contains(beltSerial);
    }

    private static final String CYCLE_FLAG_KEY = "GH_Storage_Cycle_Flag";

    /** 检查腰带物品是否有过"存放过盔甲"标记 */
    public static boolean hasStorageCycle(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return false;
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        // getUnsafe reads the tag without copying, which is enough for a read-only lookup; a
        // missing flag reads as false.
        CompoundTag tag = data.getUnsafe();
        if (tag == null) return false;
        return tag.getBoolean(CYCLE_FLAG_KEY);
    }

    /** 在腰带物品上标记"曾存放过盔甲" */
    public static void markStorageCycle(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return;
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        // Copies the existing tag so its other keys survive, then sets a new CustomData instead of
        // editing the component's tag in place.
        CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
        tag.putBoolean(CYCLE_FLAG_KEY, true);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * 将穿在身上的完整盔甲存到持久数据，然后从身上移除。
     * 返回 null 表示成功，否则返回错误消息。
     */
    public static Component storeWornArmor(ServerPlayer player, Item belt) {
        // Checks the full set by item type, then needs a belt with a serial on FEET; either
        // failure returns a message with nothing saved or removed.
        if (!ArmorService.isWearingFullArmor(player, belt)) {
            GenericHenshinMod.LOGGER.info("[GH] storeWornArmor: NOT wearing full armor, belt={}", BuiltInRegistries.ITEM.getKey(belt));
            return Component.translatable("message.generic_henshin.armor_incomplete");
        }
        String serial = beltSerial(player);
        if (serial == null) {
            GenericHenshinMod.LOGGER.info("[GH] storeWornArmor: no belt on FEET");
            return Component.translatable("message.generic_henshin.no_belt");
        }

        RegistryAccess registries = player.level().registryAccess();
        CompoundTag armorData = new CompoundTag();
        // ItemStack.save keeps the full component data, enchantments included. The slots are known
        // to be non-empty because the full-armor check passed.
        armorData.put(KEY_HEAD, saveStack(player.getItemBySlot(EquipmentSlot.HEAD), registries));
        armorData.put(KEY_CHEST, saveStack(player.getItemBySlot(EquipmentSlot.CHEST), registries));
        armorData.put(KEY_LEGS, saveStack(player.getItemBySlot(EquipmentSlot.LEGS), registries));

        CompoundTag storage = player.getPersistentData().getCompound(STORAGE_ROOT);
        storage.put(serial, armorData);
        // The write-back matters on first use, when getCompound returned a fresh compound not yet
        // attached to the persistent data.
        player.getPersistentData().put(STORAGE_ROOT, storage);
        GenericHenshinMod.LOGGER.info("[GH] storeWornArmor: OK, serial={}, head={}, chest={}, legs={}",
                serial,
                BuiltInRegistries.ITEM.getKey(player.getItemBySlot(EquipmentSlot.HEAD).getItem()),
                BuiltInRegistries.ITEM.getKey(player.getItemBySlot(EquipmentSlot.CHEST).getItem()),
                BuiltInRegistries.ITEM.getKey(player.getItemBySlot(EquipmentSlot.LEGS).getItem()));

        // 移除穿在身上的盔甲，不进背包（强制蒸发）
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        // 标记该腰带曾存放过盔甲
        ItemStack storedBelt = player.getItemBySlot(EquipmentSlot.FEET);
        // beltSerial already confirmed a belt on FEET, so this marks that same stack.
        if (!storedBelt.isEmpty() && KrcCompat.isBelt(storedBelt.getItem())) {
            markStorageCycle(storedBelt);
        }
        // 盔甲已归位，清除召唤记录
        clearSummonedOut(player, serial);
        return null;
    }

    /**
     * 从持久数据召回盔甲到身上。
     * 返回 null 表示成功，否则返回错误消息。
     */
    public static Component summonStoredArmor(ServerPlayer player, Item belt) {
        // The serial comes from the belt worn on FEET, while the slot checks below use the mapping
        // of the belt argument.
        String serial = beltSerial(player);
        if (serial == null) {
            GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: no belt on FEET");
            return Component.translatable("message.generic_henshin.no_belt");
        }
        CompoundTag storage = player.getPersistentData().getCompound(STORAGE_ROOT);
        if (!storage.contains(serial)) {
            GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: serial={} NOT stored", serial);
            return Component.translatable("message.generic_henshin.missing_full_armor");
        }
        CompoundTag armorData = storage.getCompound(serial);

        RegistryAccess registries = player.level().registryAccess();
        ItemStack head = loadStack(armorData.getCompound(KEY_HEAD), registries);
        ItemStack chest = loadStack(armorData.getCompound(KEY_CHEST), registries);
        ItemStack legs = loadStack(armorData.getCompound(KEY_LEGS), registries);

        // loadStack gives EMPTY for a missing or empty entry, and parseOptional gives EMPTY for
        // data it cannot read. Any one empty piece drops the whole snapshot.
        if (head.isEmpty() || chest.isEmpty() || legs.isEmpty()) {
            // 快照里有空件 → 套装残缺，丢弃此套。
            GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: snapshot broken (empty piece), serial={} -> discard", serial);
            storage.remove(serial);
            player.getPersistentData().put(STORAGE_ROOT, storage);
            return Component.translatable("message.generic_henshin.missing_full_armor");
        }

        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chestplate = KrcCompat.getBeltChestplate(belt);
        Item leggings = KrcCompat.getBeltLeggings(belt);
        // An unmapped belt returns an error but keeps the snapshot, unlike the broken-snapshot
        // case above.
        if (helmet == null || chestplate == null || leggings == null) {
            GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: belt armor mapping null, belt={}", BuiltInRegistries.ITEM.getKey(belt));
            return Component.translatable("message.generic_henshin.no_belt");
        }
        // The slots are checked against the belt mapping, but the stacks placed are the stored
        // ones with their full data. A worn piece of the right type stays on as it is.
        if (!canPlace(player, EquipmentSlot.HEAD, helmet)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(helmet));
        }
        if (!canPlace(player, EquipmentSlot.CHEST, chestplate)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(chestplate));
        }
        if (!canPlace(player, EquipmentSlot.LEGS, leggings)) {
            return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(leggings));
        }

        if (player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) player.setItemSlot(EquipmentSlot.HEAD, head);
        if (player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) player.setItemSlot(EquipmentSlot.CHEST, chest);
        if (player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()) player.setItemSlot(EquipmentSlot.LEGS, legs);
        // 成功召回后保留 storage。
        // Mark as summoned so checkArmorMissing can detect lost pieces.
        markSummonedOut(player, serial);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        GenericHenshinMod.LOGGER.info("[GH] summonStoredArmor: OK (stored retained), serial={}", serial);
        return null;
    }

    /**
     * 尝试从持久数据召唤盔甲 + 给予武器。
     */
    public static boolean summonStoredIfAny(ServerPlayer player, ItemStack beltStack, String serial, String transformItem) {
        // The weapon and the transform line follow only a successful armor summon. False tells the
        // caller nothing was summoned, either because no snapshot exists or because
        // summonStoredArmor refused.
        if (!hasStoredArmor(player, serial)) {
            return false;
        }
        Item belt = beltStack.getItem();
        Component err = summonStoredArmor(player, belt);
        if (err != null) {
            return false;
        }
        WeaponService.giveFormWeapon(player, serial, transformItem);
        PenaltyService.maybePlayTransformLine(player);
        return true;
    }

    // ─────────── Summoned-out tracking ───────────

    /** Check if armor for this belt has been summoned out of storage. */
    public static boolean isSummonedOut(ServerPlayer player, String beltSerial) {
        if (beltSerial == null || beltSerial.isEmpty()) return false;
        CompoundTag summoned = player.getPersistentData().getCompound(SUMMONED_OUT_KEY);
        return summoned.contains(beltSerial);
    }

    /** Mark armor as summoned out of storage (worn on body). */
    public static void markSummonedOut(ServerPlayer player, String beltSerial) {
        // Stores true under the serial; a blank serial is ignored here just as in the read and
        // clear methods.
        if (beltSerial == null || beltSerial.isEmpty()) return;
        CompoundTag summoned = player.getPersistentData().getCompound(SUMMONED_OUT_KEY);
        summoned.putBoolean(beltSerial, true);
        player.getPersistentData().put(SUMMONED_OUT_KEY, summoned);
    }

    /** Clear summoned-out marker (armor returned to storage). */
    public static void clearSummonedOut(ServerPlayer player, String beltSerial) {
        if (beltSerial == null || beltSerial.isEmpty()) return;
        CompoundTag summoned = player.getPersistentData().getCompound(SUMMONED_OUT_KEY);
        // Writes back only when the key existed, so clearing an unknown serial adds no empty
        // compound to the player data.
        if (summoned.contains(beltSerial)) {
            summoned.remove(beltSerial);
            player.getPersistentData().put(SUMMONED_OUT_KEY, summoned);
        }
    }

    /**
     * 检测已召唤出存储的盔甲是否仍完整穿着在身上，若已丢掉则清除该腰带的存储记录，
     * 下次召唤不再吃存储。
     */
    public static void checkArmorMissing(ServerPlayer player) {
        // Does nothing unless the worn belt's serial is flagged as summoned out.
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem())) return;
        String serial = KrcCompat.ensureBeltSerial(beltStack);
        if (serial == null || !isSummonedOut(player, serial)) return;
        // 已召唤出存储盔甲但尚未标记归位，检查是否仍完整穿在身上
        CompoundTag storage = player.getPersistentData().getCompound(STORAGE_ROOT);
        // A flag without a snapshot is stale and is simply cleared.
        if (!storage.contains(serial)) { clearSummonedOut(player, serial); return; }
        Item belt = beltStack.getItem();
        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);
        // Compares item types only, and a null mapping counts as not wearing. Example: taking off
        // the helmet leaves HEAD as air, which differs from the mapped helmet, so this belt's
        // snapshot and flag are removed and a later equipFromInventory uses the plain inventory
        // path.
        boolean wearingFull = helmet != null
                && player.getItemBySlot(EquipmentSlot.HEAD).getItem()  == helmet
                && chest != null
                && player.getItemBySlot(EquipmentSlot.CHEST).getItem() == chest
                && legs != null
                && player.getItemBySlot(EquipmentSlot.LEGS).getItem()  == legs;
        if (!wearingFull) {
            // 只移除本腰带自身的存储副本，其他腰带的存储保留。
            storage.remove(serial);
            player.getPersistentData().put(STORAGE_ROOT, storage);
            clearSummonedOut(player, serial);
            GenericHenshinMod.LOGGER.info("[GH] armorMissing: bound set gone, serial={} discarded (others untouched)", serial);
        }
        // wearingFull → 仍完整穿着，不清除标记
    }

    /**
     * Null when FEET is empty or holds a non-belt; otherwise whatever ensureBeltSerial returns.
     */
    private static String beltSerial(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!belt.isEmpty() && KrcCompat.isBelt(belt.getItem())) {
            return KrcCompat.ensureBeltSerial(belt);
        }
        return null;
    }

    private static CompoundTag saveStack(ItemStack stack, HolderLookup.Provider registries) {
        return (CompoundTag) stack.save(registries);
    }

    private static ItemStack loadStack(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null || tag.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return ItemStack.parseOptional(registries, tag);
    }

    /**
     * Same rule as ArmorService.canUseSlot: an empty slot or one already holding the desired item
     * type.
     */
    private static boolean canPlace(ServerPlayer player, EquipmentSlot slot, Item desired) {
        ItemStack cur = player.getItemBySlot(slot);
        return cur.isEmpty() || cur.getItem() == desired;
    }

    private static Component itemName(Item item) {
        return Component.translatable(item.getDescriptionId());
    }
}
