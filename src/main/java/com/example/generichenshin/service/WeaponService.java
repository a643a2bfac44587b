/*
 * Manages the weapon items tied to a belt serial and a form id. giveFormWeapon first removes and
 * stores the belt's marked items. It then pulls back nearby dropped ones, restores stored copies
 * for both hands, rebinds a held replacement for a broken weapon, and summons fresh stacks for
 * configured ids that are still short. Stored stacks are kept twice: in formWeaponStacks under
 * "belt|form" (with "|off" added for the offhand) and as Base64 compressed NBT in HenshinConfig
 * under key(uuid, belt, form). summonedSlotCache remembers where items were placed so the removal
 * pass checks those slots first. Broken flags set by onWeaponDestroy block restoring and
 * resummoning until a rebind.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class WeaponService {

    /**
     * Returned by saveCurrentFormWeapons when neither hand holds a saveable stack and the form's
     * stored weapons and mapping were wiped, in place of the usual comma-joined id list.
     */
    public static final String CLEARED_MARK = "__CLEARED__";

    private WeaponService() {
    }

    /**
     * A stack with no form id or no belt serial matches any form or belt. A null formId or
     * beltSerial matches only stacks that carry no such value.
     */
    private static boolean isFormWeapon(ItemStack stack, String beltSerial, String formId) {
        if (!KrcCompat.isSummonedWeapon(stack)) {
            return false;
        }
        String f = KrcCompat.getSummonedFormId(stack);
        if (f != null && !f.equals(formId)) {
            return false;
        }
        String sBelt = KrcCompat.getSummonedBeltSerial(stack);
        if (sBelt != null && !sBelt.equals(beltSerial)) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isFormWeapon, the form id is ignored, so weapons of every form on this belt match.
     * beltSerial must be non-null because it is dereferenced whenever the stack carries a serial;
     * placeOffhandWeapon passes "" for that reason.
     */
    private static boolean isCurrentBeltSummoned(ItemStack stack, String beltSerial) {
        if (!KrcCompat.isSummonedWeapon(stack)) {
            return false;
        }
        String sBelt = KrcCompat.getSummonedBeltSerial(stack);
        return sBelt == null || beltSerial.equals(sBelt);
    }

    /**
     * Skips only when a non-null old id equals the new one: old "A" and new "A" does nothing,
     * while old null and new "A" gives weapons. oldFormId is read for nothing else.
     */
    public static void swapWeaponsForForm(ServerPlayer player, String beltSerial,
            String oldFormId, String newFormId) {
        if (oldFormId != null && oldFormId.equals(newFormId)) {
            return;
        }
        giveFormWeapon(player, beltSerial, newFormId);
    }

    /**
     * Returns silently when either argument is null. Any Throwable is logged and swallowed, so
     * steps already done, such as items removed and stored, are not rolled back.
     */
    public static void giveFormWeapon(ServerPlayer player, String beltSerial, String formId) {
        if (beltSerial == null || formId == null) return;
        try {
            // Each removed stack is stored under the form id it carries, so the previous form's
            // weapons are saved under that form before this form's copies arrive, and none remain
            // in the inventory beside them.
            rememberAndRemoveAllSummoned(player, beltSerial);
            // Item ids already given to the player for this form in this call; they stop a second
            // copy of the same id being restored or summoned.
            Set<String> coveredMains = new HashSet<>();
            Set<String> coveredOffs = new HashSet<>();
            // Recall runs after the removal pass, so recalled weapons are not stored this round
            // and stay with the player. They count as covered, so no stored copy or fresh summon
            // of the same id is added beside them.
            recallNearbySummoned(player, beltSerial, formId, coveredMains);
            {
                // Reads the in-memory copy first and falls back to the persisted NBT.
                ItemStack saved = loadStoredWeapon(player, beltSerial, formId);
                if (saved != null && !saved.isEmpty()) {
                    String sid = BuiltInRegistries.ITEM.getKey(saved.getItem()).toString();
                    if (!coveredMains.contains(sid)) {
                        // A broken flag deletes both the memory and the persisted entry, so this
                        // old stack can never come back; only the rebind block below can bind a
                        // new one.
                        if (HenshinConfig.isWeaponBroken(beltSerial, sid)) {
                            var m = formWeaponStacks.computeIfAbsent(player.getUUID(), k -> new java.util.concurrent.ConcurrentHashMap<>());
                            m.remove(beltSerial + "|" + formId);
                            HenshinConfig.removeFormWeaponB64(WeaponService.key(player.getUUID(), beltSerial, formId));
                            GenericHenshinMod.LOGGER.info("WeaponBroken: {} belt {} weapon {} broken stored skipped (waiting rebind)",
                                    player.getName().getString(), beltSerial, sid);
                        } else {
                            // The mark lets the next removal pass recognise and store the stack
                            // again.
                            if (!KrcCompat.isSummonedWeapon(saved)) {
                                KrcCompat.markSummoned(saved, formId, beltSerial);
                            }
                            coveredMains.add(sid);
                            placeWeapon(player, saved);
                        }
                    }
                }
                // Appending "|off" to the form id makes loadStoredWeapon use "belt|form|off" and
                // "uuid|belt|form|off", the same keys storeWeapon writes for offhand stacks.
                ItemStack savedOff = loadStoredWeapon(player, beltSerial, formId + "|off");
                if (savedOff != null && !savedOff.isEmpty()) {
                    String sid = BuiltInRegistries.ITEM.getKey(savedOff.getItem()).toString();
                    if (!coveredOffs.contains(sid)) {
                        if (HenshinConfig.isWeaponBroken(beltSerial, sid)) {
                            var m = formWeaponStacks.computeIfAbsent(player.getUUID(), k -> new java.util.concurrent.ConcurrentHashMap<>());
                            m.remove(beltSerial + "|" + formId + "|off");
                            HenshinConfig.removeFormWeaponB64(WeaponService.key(player.getUUID(), beltSerial, formId) + "|off");
                            GenericHenshinMod.LOGGER.info("WeaponBroken: {} belt {} offhand weapon {} broken stored skipped",
                                    player.getName().getString(), beltSerial, sid);
                        } else {
                            if (!KrcCompat.isSummonedWeapon(savedOff)) {
                                KrcCompat.markSummoned(savedOff, formId, beltSerial);
                            }
                            coveredOffs.add(sid);
                            placeOffhandWeapon(player, savedOff);
                        }
                    }
                }
            }

            // A fresh item of a broken weapon's type in the main hand becomes the new bound weapon
            ItemStack held = player.getMainHandItem();
            // Only an unmarked main-hand stack can rebind. Its id must be in this form's mapping,
            // be flagged broken on this belt and not already be covered. The stack is marked in
            // place, a copy is stored and the flag is cleared, so the top-up loop and later
            // restores treat it as the bound weapon.
            if (!held.isEmpty() && !KrcCompat.isSummonedWeapon(held)) {
                String hid = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
                List<String> cfg = HenshinConfig.weaponMappings().get(formId);
                if (cfg != null && cfg.contains(hid) && HenshinConfig.isWeaponBroken(beltSerial, hid) && !coveredMains.contains(hid)) {
                    KrcCompat.markSummoned(held, formId, beltSerial);
                    coveredMains.add(hid);
                    storeWeapon(player, beltSerial, formId, held);
                    HenshinConfig.clearWeaponBroken(beltSerial, hid);
                    GenericHenshinMod.LOGGER.info("WeaponBind: {} belt {} broken weapon {} rebound with new same-type weapon",
                            player.getName().getString(), beltSerial, hid);
                }
            }

            // The top-up compares how many times each id is configured with how many are covered.
            // For ["a","a","b"] with "a" covered in the main hand, need is a=2 and b=1 while have
            // is a=1. The first "a" goes to the offhand, raising have to 2. The second "a" is
            // skipped, and "b" is summoned through placeWeapon.
            List<String> cfgList = HenshinConfig.weaponMappings().get(formId);
            if (cfgList == null) return;
            Map<String, Integer> need = new HashMap<>();
            for (String s : cfgList) need.merge(s, 1, Integer::sum);
            Map<String, Integer> have = new HashMap<>();
            for (String s : coveredMains) have.merge(s, 1, Integer::sum);
            for (String s : coveredOffs) have.merge(s, 1, Integer::sum);
            for (String s : cfgList) {
                int needCount = need.getOrDefault(s, 1);
                int haveCount = have.getOrDefault(s, 0);
                // Broken ids are never summoned, so a broken weapon stays missing until it is
                // rebound.
                if (haveCount < needCount && !HenshinConfig.isWeaponBroken(beltSerial, s)) {
                    // The offhand is used only when the id was covered earlier by a restored,
                    // recalled or rebound stack. Summons in this loop do not update the covered
                    // sets, so ["a","a"] with nothing covered sends both copies through
                    // placeWeapon.
                    if (!coveredMains.contains(s) && !coveredOffs.contains(s)) {
                        summonWeapon(player, s, formId, beltSerial);
                    } else {
                        summonWeaponOffhand(player, s, formId, beltSerial);
                    }
                    have.merge(s, 1, Integer::sum);
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("giveFormWeapon failed: {}", t.toString());
        }
    }

    /**
     * Player UUID to ("belt|form" or "belt|form|off") to the stored stack. Values are copies, so
     * later changes to live stacks don't alter them.
     */
    private static final java.util.Map<java.util.UUID, java.util.Map<String, net.minecraft.world.item.ItemStack>> formWeaponStacks = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Player UUID to the inventory slot indices where summoned items were placed. These are hints
     * only: the removal pass consumes them and still scans every slot.
     */
    private static final java.util.Map<java.util.UUID, java.util.Set<Integer>> summonedSlotCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Handles the NeoForge item-destroy event for server players only. A marked stack that carries
     * a belt serial flags its item id as broken for that belt. The flag is not tied to a form, so
     * the same item id is blocked in every form on that belt.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onWeaponDestroy(net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        try {
            net.minecraft.world.item.ItemStack stack = e.getOriginal();
            if (!KrcCompat.isSummonedWeapon(stack)) return;
            String sBelt = KrcCompat.getSummonedBeltSerial(stack);
            if (sBelt == null) return;
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            HenshinConfig.markWeaponBroken(sBelt, itemId);
            GenericHenshinMod.LOGGER.info("WeaponBroken: {} belt {} summoned weapon {} broken (that specific weapon won't resummon; hold same item and re-henshin to rebind)",
                    sp.getName().getString(), sBelt, itemId);
        } catch (Throwable t) {
            // Failures here are logged at debug level only and never stop the event.
            GenericHenshinMod.LOGGER.debug("WeaponBroken check failed: {}", t.toString());
        }
    }

    /**
     * formId is not read. Every marked stack on this belt is stored under the form id it carries
     * and then removed.
     */
    public static void captureWeapon(ServerPlayer player, String beltSerial, String formId) {
        if (beltSerial == null) return;
        rememberAndRemoveAllSummoned(player, beltSerial);
    }

    /**
     * Matching stacks are collected first and stored only after the cached slots, the full
     * inventory and both hands have been cleared.
     */
    private static void rememberAndRemoveAllSummoned(ServerPlayer player, String beltSerial) {
        java.util.List<ItemStack> mains = new java.util.ArrayList<>();
        java.util.List<ItemStack> offs = new java.util.ArrayList<>();
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        java.util.Set<Integer> slots = summonedSlotCache.get(player.getUUID());
        if (slots != null) {
            // Loops over a copy because slots is modified inside the loop.
            for (Integer slot : new java.util.ArrayList<>(slots)) {
                // Indices outside the current inventory size are dropped instead of being read.
                if (slot == null || slot < 0 || slot >= inv.getContainerSize()) {
                    slots.remove(slot);
                    continue;
                }
                ItemStack st = inv.getItem(slot);
                if (isCurrentBeltSummoned(st, beltSerial)) {
                    // inventory slot 40 is the offhand
                    if (slot == 40) offs.add(st); else mains.add(st);
                    inv.setItem(slot, ItemStack.EMPTY);
                }
                // Each cached slot is removed whether or not it still held a match, so the cache
                // is used up on every call, and the player's entry is deleted once it is empty.
                slots.remove(slot);
            }
            if (slots.isEmpty()) summonedSlotCache.remove(player.getUUID());
        }
        // The full scan catches summoned items the cache missed. Slot 40 (the offhand) goes to the
        // offhand list as above; everything else is stored as main-hand.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (isCurrentBeltSummoned(st, beltSerial)) {
                if (i == 40) offs.add(st); else mains.add(st);
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // The hand checks run after the slot scan. A hand stack already cleared there reads as
        // empty and is not added a second time.
        ItemStack mh = player.getMainHandItem();
        if (isCurrentBeltSummoned(mh, beltSerial)) {
            mains.add(mh);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        ItemStack oh = player.getOffhandItem();
        if (isCurrentBeltSummoned(oh, beltSerial)) {
            offs.add(oh);
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
        // Stacks without a form id were removed above but are not stored, so they are lost. Two
        // main stacks with the same form id both write the same key, and the last one wins.
        for (ItemStack st : mains) {
            String fid = KrcCompat.getSummonedFormId(st);
            if (fid == null) continue;
            storeWeapon(player, beltSerial, fid, st);
        }
        for (ItemStack st : offs) {
            String fid = KrcCompat.getSummonedFormId(st);
            if (fid == null) continue;
            storeWeapon(player, beltSerial, fid + "|off", st);
        }
    }

    private static void moveHandNonSummonedToInventory(ServerPlayer player, String beltSerial) {
        ItemStack mh = player.getMainHandItem();
        if (!mh.isEmpty() && !isCurrentBeltSummoned(mh, beltSerial)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (!player.getInventory().add(mh)) player.drop(mh, false);
        }
        ItemStack oh = player.getOffhandItem();
        if (!oh.isEmpty() && !isCurrentBeltSummoned(oh, beltSerial)) {
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            if (!player.getInventory().add(oh)) player.drop(oh, false);
        }
    }

    /**
     * Deletes, without storing, every marked stack that isFormWeapon accepts. This includes marked
     * stacks that carry no form id or no serial.
     */
    private static void removeFormWeapon(ServerPlayer player, String beltSerial, String formId) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isFormWeapon(s, beltSerial, formId)) {
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        ItemStack held = player.getMainHandItem();
        if (isFormWeapon(held, beltSerial, formId)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        ItemStack heldOff = player.getOffhandItem();
        if (isFormWeapon(heldOff, beltSerial, formId)) {
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
    }

    /**
     * An empty main hand takes the weapon and records the selected hotbar index. Otherwise the
     * weapon goes into the inventory, or is dropped at the player's feet when that fails, and a
     * dropped stack is not recorded.
     */
    private static void placeWeapon(ServerPlayer player, ItemStack weapon) {
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            summonedSlotCache.computeIfAbsent(player.getUUID(), k -> new java.util.HashSet<>()).add(player.getInventory().selected);
        } else {
            if (!player.getInventory().add(weapon)) {
                player.drop(weapon, false);
            } else {
                recordSummonedSlot(player, weapon);
            }
        }
    }

    /**
     * The offhand is overwritten without storing its old stack when that stack is marked for the
     * weapon's own belt. A weapon with no serial is compared as "", so it replaces only a marked
     * offhand stack that also has no serial.
     */
    private static void placeOffhandWeapon(ServerPlayer player, ItemStack weapon) {
        ItemStack off = player.getOffhandItem();
        if (off.isEmpty()) {
            player.setItemInHand(InteractionHand.OFF_HAND, weapon);
            recordSummonedSlot(player, weapon);
        } else if (KrcCompat.isSummonedWeapon(off) && isCurrentBeltSummoned(off, KrcCompat.getSummonedBeltSerial(weapon) == null ? "" : KrcCompat.getSummonedBeltSerial(weapon))) {
            player.setItemInHand(InteractionHand.OFF_HAND, weapon);
            recordSummonedSlot(player, weapon);
        } else {
            if (!player.getInventory().add(weapon)) {
                player.drop(weapon, false);
            } else {
                recordSummonedSlot(player, weapon);
            }
        }
    }

    /**
     * Searches by identity, not equality, so only the exact placed instance is recorded, and only
     * at the first slot that holds it. If no slot holds it, nothing is recorded.
     */
    private static void recordSummonedSlot(ServerPlayer player, ItemStack weapon) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i) == weapon) {
                summonedSlotCache.computeIfAbsent(player.getUUID(), k -> new java.util.HashSet<>()).add(i);
                return;
            }
        }
    }

    /**
     * ResourceLocation.parse throws on a malformed id, which the catch turns into a warning. The
     * defaulted item registry returns its default item for unknown ids, so comparing with that
     * entry catches ids that parse but are not registered.
     */
    private static void summonWeapon(ServerPlayer player, String registryId, String formId, String beltSerial) {
        try {
            ResourceLocation rl = ResourceLocation.parse(registryId);
            Item item = BuiltInRegistries.ITEM.get(rl);
            if (item == null || item == BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getDefaultKey())) {
                GenericHenshinMod.LOGGER.warn("Unknown weapon id: {}", registryId);
                return;
            }
            // A fresh stack holds one item and carries the form and belt marks, so the next
            // removal pass stores it.
            ItemStack stack = new ItemStack(item);
            KrcCompat.markSummoned(stack, formId, beltSerial);
            placeWeapon(player, stack);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("summonWeapon failed for {}: {}", registryId, t.toString());
        }
    }

    /**
     * Same steps as summonWeapon, ending in placeOffhandWeapon.
     */
    private static void summonWeaponOffhand(ServerPlayer player, String registryId, String formId, String beltSerial) {
        try {
            ResourceLocation rl = ResourceLocation.parse(registryId);
            Item item = BuiltInRegistries.ITEM.get(rl);
            if (item == null || item == BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getDefaultKey())) {
                GenericHenshinMod.LOGGER.warn("Unknown weapon id: {}", registryId);
                return;
            }
            ItemStack stack = new ItemStack(item);
            KrcCompat.markSummoned(stack, formId, beltSerial);
            placeOffhandWeapon(player, stack);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("summonWeaponOffhand failed for {}: {}", registryId, t.toString());
        }
    }

    /**
     * Binds what the player is holding to this form. A hand stack counts when it is unmarked or is
     * already this form's weapon. If neither hand has one, the stored weapons and the mapping are
     * cleared and CLEARED_MARK is returned. Otherwise the result is the main id then the offhand
     * id, joined by commas, for example "minecraft:iron_sword" for an unmarked sword in the main
     * hand and an empty offhand.
     */
    public static String saveCurrentFormWeapons(ServerPlayer player, String beltSerial, String formId) {
        ItemStack mh = player.getMainHandItem();
        ItemStack oh = player.getOffhandItem();
        ItemStack mainSaveable = pickSaveable(mh, beltSerial, formId);
        ItemStack offSaveable = pickSaveable(oh, beltSerial, formId);
        if (mainSaveable == null && offSaveable == null) {
            clearFormWeapon(player, beltSerial, formId);
            return CLEARED_MARK;
        }
        // The saved hands are emptied and old copies of this form removed before single marked
        // copies are put back. A held stack of 16 ends as one marked item. A hand holding another
        // form's weapon keeps it.
        if (mainSaveable != null) player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (offSaveable != null) player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        removeFormWeapon(player, beltSerial, formId);
        java.util.List<String> ids = new java.util.ArrayList<>();
        if (mainSaveable != null) {
            ItemStack copy = mainSaveable.copy();
            copy.setCount(1);
            KrcCompat.markSummoned(copy, formId, beltSerial);
            player.setItemInHand(InteractionHand.MAIN_HAND, copy);
            // With a null belt the marked copy stays in the hand but nothing is stored; the
            // mapping is still updated below.
            if (beltSerial != null) {
                storeWeapon(player, beltSerial, formId, copy);
            }
            ids.add(BuiltInRegistries.ITEM.getKey(copy.getItem()).toString());
        }
        if (offSaveable != null) {
            ItemStack copy = offSaveable.copy();
            copy.setCount(1);
            KrcCompat.markSummoned(copy, formId, beltSerial);
            player.setItemInHand(InteractionHand.OFF_HAND, copy);
            if (beltSerial != null) {
                storeWeapon(player, beltSerial, formId + "|off", copy);
            }
            ids.add(BuiltInRegistries.ITEM.getKey(copy.getItem()).toString());
        }
        if (!ids.isEmpty()) {
            // The form's mapping is replaced by these one or two ids, so earlier ids are dropped
            // from it.
            HenshinConfig.setWeaponMapping(formId, ids);
        }
        return String.join(",", ids);
    }

    /**
     * Returns the stack itself, not a copy. Null or empty gives null, and so does a stack marked
     * for another form or belt.
     */
    private static ItemStack pickSaveable(ItemStack stack, String beltSerial, String formId) {
        if (stack == null || stack.isEmpty()) return null;
        if (KrcCompat.isSummonedWeapon(stack) && !isFormWeapon(stack, beltSerial, formId)) {
            return null;
        }
        return stack;
    }

    /**
     * Removes both hands' stored entries from memory and from the config, clears the form's
     * mapping and deletes this form's marked stacks from the inventory and hands.
     */
    private static void clearFormWeapon(ServerPlayer player, String beltSerial, String formId) {
        if (beltSerial == null || formId == null) return;
        var m = formWeaponStacks.computeIfAbsent(player.getUUID(), k -> new java.util.concurrent.ConcurrentHashMap<>());
        m.remove(beltSerial + "|" + formId);
        m.remove(beltSerial + "|" + formId + "|off");
        HenshinConfig.removeFormWeaponB64(key(player.getUUID(), beltSerial, formId));
        HenshinConfig.removeFormWeaponB64(key(player.getUUID(), beltSerial, formId) + "|off");
        HenshinConfig.setWeaponMapping(formId, null);
        removeFormWeapon(player, beltSerial, formId);
    }

    /**
     * For belt B and form F the key is the UUID text followed by "|B|F". A form id ending in
     * "|off" yields the matching offhand key.
     */
    private static String key(java.util.UUID uuid, String belt, String form) {
        return uuid + "|" + belt + "|" + form;
    }

    /**
     * The memory copy is written before serialising, so if NBT encoding fails only the warning is
     * logged and the weapon can still be restored until the in-memory maps are cleared.
     */
    private static void storeWeapon(ServerPlayer player, String beltSerial, String formId, net.minecraft.world.item.ItemStack stack) {
        formWeaponStacks.computeIfAbsent(player.getUUID(), k -> new java.util.concurrent.ConcurrentHashMap<>())
                .put(beltSerial + "|" + formId, stack.copy());
        try {
            // stack.save returns a general Tag, which is cast to CompoundTag here.
            net.minecraft.nbt.CompoundTag nbt = (net.minecraft.nbt.CompoundTag) stack.save(player.registryAccess());
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            net.minecraft.nbt.NbtIo.writeCompressed(nbt, bos);
            HenshinConfig.setFormWeaponB64(key(player.getUUID(), beltSerial, formId), java.util.Base64.getEncoder().encodeToString(bos.toByteArray()));
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("storeWeapon nbt failed for {}: {}", formId, t.toString());
        }
    }

    /**
     * Returns a copy of the in-memory stack so the caller can place it without sharing the stored
     * instance. Otherwise it decodes the persisted Base64 and caches the result. It returns null
     * when nothing is stored, when the stored stack parses as empty, or when decoding fails.
     */
    private static net.minecraft.world.item.ItemStack loadStoredWeapon(ServerPlayer player, String beltSerial, String formId) {
        var m = formWeaponStacks.computeIfAbsent(player.getUUID(), k -> new java.util.concurrent.ConcurrentHashMap<>());
        net.minecraft.world.item.ItemStack mem = m.get(beltSerial + "|" + formId);
        if (mem != null && !mem.isEmpty()) return mem.copy();
        String b64 = HenshinConfig.getFormWeaponB64(key(player.getUUID(), beltSerial, formId));
        if (b64 == null) return null;
        try {
            byte[] raw = java.util.Base64.getDecoder().decode(b64);
            // NbtAccounter limits the decompressed tag to 2 * 1024 * 1024 bytes while reading.
            net.minecraft.nbt.CompoundTag nbt = net.minecraft.nbt.NbtIo.readCompressed(new java.io.ByteArrayInputStream(raw), net.minecraft.nbt.NbtAccounter.create(2 * 1024 * 1024));
            java.util.Optional<net.minecraft.world.item.ItemStack> opt = net.minecraft.world.item.ItemStack.parse(player.registryAccess(), nbt);
            net.minecraft.world.item.ItemStack st = opt.orElse(net.minecraft.world.item.ItemStack.EMPTY);
            if (st.isEmpty()) return null;
            // The cache receives a copy, so the stack returned to the caller stays separate from
            // the cached one.
            m.put(beltSerial + "|" + formId, st.copy());
            return st;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("loadStoredWeapon failed for {}: {}", formId, t.toString());
            return null;
        }
    }

    /**
     * Looks for dropped items within 16 blocks of the player's bounding box. The serial must match
     * exactly, so unlike isCurrentBeltSummoned, items with no serial are not recalled. Items with
     * no form id, or with a null formId argument, match any form. Each found entity is discarded,
     * a copy is placed through placeWeapon, and its id is added to the main covered set even when
     * the copy lands in the inventory or on the ground.
     */
    private static void recallNearbySummoned(ServerPlayer player, String beltSerial, String formId, Set<String> covered) {
        try {
            if (!(player.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
            net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(16.0D);
            java.util.List<net.minecraft.world.entity.item.ItemEntity> found = sl.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, box,
                    e -> {
                        if (e == null || !e.isAlive()) return false;
                        net.minecraft.world.item.ItemStack st = e.getItem();
                        if (st.isEmpty()) return false;
                        if (!KrcCompat.isSummonedWeapon(st)) return false;
                        String fid = KrcCompat.getSummonedFormId(st);
                        String bs = KrcCompat.getSummonedBeltSerial(st);
                        if (bs == null || !bs.equals(beltSerial)) return false;
                        return formId == null || fid == null || fid.equals(formId);
                    });
            if (found.isEmpty()) return;
            int pickedUp = 0;
            for (net.minecraft.world.entity.item.ItemEntity ie : found) {
                net.minecraft.world.item.ItemStack st = ie.getItem().copy();
                ie.discard();
                placeWeapon(player, st);
                covered.add(BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
                pickedUp++;
            }
            GenericHenshinMod.LOGGER.info("WeaponRecall: {} recalled {} dropped summoned weapon(s) for serial {}",
                    player.getName().getString(), pickedUp, beltSerial);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("recallNearbySummoned failed: {}", t.toString());
        }
    }

    /**
     * Discards dropped marked items within 16 blocks that carry a serial other than the current
     * one. Items with no serial are left alone. Discarded items are neither stored nor returned.
     */
    public static void clearNearbyForeignSummoned(ServerPlayer player, String currentBeltSerial) {
        try {
            if (currentBeltSerial == null) return;
            if (!(player.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
            net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(16.0D);
            java.util.List<net.minecraft.world.entity.item.ItemEntity> found = sl.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, box,
                    e -> {
                        if (e == null || !e.isAlive()) return false;
                        net.minecraft.world.item.ItemStack st = e.getItem();
                        if (st.isEmpty()) return false;
                        if (!KrcCompat.isSummonedWeapon(st)) return false;
                        String bs = KrcCompat.getSummonedBeltSerial(st);
                        return bs != null && !bs.equals(currentBeltSerial);
                    });
            if (found.isEmpty()) return;
            int n = 0;
            for (net.minecraft.world.entity.item.ItemEntity ie : found) {
                ie.discard();
                n++;
            }
            GenericHenshinMod.LOGGER.info("WeaponCleanup: {} cleared {} foreign summoned weapon(s) on belt switch -> {}",
                    player.getName().getString(), n, currentBeltSerial);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("clearNearbyForeignSummoned failed: {}", t.toString());
        }
    }

    /**
     * Removes only this player's in-memory state. The Base64 entries in HenshinConfig remain, so
     * loadStoredWeapon can rebuild the stacks later.
     */
    public static void clearPlayer(java.util.UUID uuid) {
        formWeaponStacks.remove(uuid);
        summonedSlotCache.remove(uuid);
    }

    /**
     * Clears both maps for every player. Persisted config entries are not touched.
     */
    public static void clearAll() {
        formWeaponStacks.clear();
        summonedSlotCache.clear();
    }

}
