/*
 * Runs the server side of a per-player item wheel tied to the belt in the feet slot and to its
 * current form. On server start the world folder is set before stored data loads, and on stop the
 * data is flushed. The wheel's contents are resent to the client on login, when the feet slot
 * changes, and after each action. A client action ("save", "use", "delete" or "request") picks an
 * index in a list of saved entries followed by two weapon slots. Damageable saved items act as
 * bound items: they leave the hand when saved, are handed out as copies marked in custom data, and
 * are found again by that mark in the inventory, the hands and dropped items nearby.
 */
package com.example.generichenshin.addon;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.addon.network.ItemWheelNetwork;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.KrcVehicleBridge;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.ryuki.RyukiCardWheelService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ItemWheelService {

    /**
     * Used here only for failures inside usePlain; every other message goes through
     * GenericHenshinMod.LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");

    private ItemWheelService() {}
    
    /**
     * The world folder must be set before load, so that load reads the stored wheel data of the
     * world this server is starting.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        ItemWheelData.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        ItemWheelData.load();
    }

    /**
     * Flushes the held wheel data when the server stops, so changes made since the last write
     * reach disk.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ItemWheelData.flush();
    }

    /**
     * Sends the wheel contents on join, so the client's list starts out matching the server's slot
     * order.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ItemWheelNetwork.sendSync((ServerPlayer) event.getEntity());
        }
    }

    /**
     * Clears what ItemWheelData holds for this player once the player leaves.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ItemWheelData.clearPlayer((ServerPlayer) event.getEntity());
        }
    }

    /**
     * Only the feet slot matters because the belt is read from FEET, and a new belt can change the
     * serial and form and so the whole list.
     */
    @SubscribeEvent
    public static void onLivingEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getSlot() == EquipmentSlot.FEET) {
            LivingEntity entity = event.getEntity();
            if (entity instanceof ServerPlayer) {
                ItemWheelNetwork.sendSync((ServerPlayer) entity);
            }
        }
    }

    // ---- 绑卡轮：物品被销毁时检测并移除绑卡项 ----
    @SubscribeEvent
    public static void onItemDestroy(PlayerDestroyItemEvent event) {
        // The whole handler is wrapped in a catch of Throwable, so a failure is only logged at
        // debug level and never breaks the destroy event.
        try {
            if (!(event.getEntity() instanceof ServerPlayer)) return;
            ServerPlayer player = (ServerPlayer) event.getEntity();
            ItemStack destroyed = event.getOriginal();
            // Only stacks carrying the wheel-bound mark are handled, so an ordinary tool breaking
            // never touches the wheel.
            if (destroyed == null || destroyed.isEmpty() || !isWheelBound(destroyed)) return;
            
            String serial = getWheelSerial(destroyed);
            String form = getWheelForm(destroyed);
            // Both tags are needed to find the owning list; getWheelSerial and getWheelForm give
            // null for missing or empty tags.
            if (serial == null || form == null) return;
            
            // The entry is found by registry id rather than by slot index, because the broken
            // stack does not record which index it came from.
            String itemId = BuiltInRegistries.ITEM.getKey(destroyed.getItem()).toString();
            if (ItemWheelData.removeItemById(player, serial, form, itemId)) {
                ItemWheelNetwork.sendSync(player);
                GenericHenshinMod.LOGGER.info(
                    "[WheelBind] {} bound item {} destroyed, wheel slot cleared (serial={}, form={})",
                    player.getName().getString(), itemId, serial, form);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug(
                "WheelBind destroy check failed: {}", t.toString());
        }
    }

    /**
     * Does nothing while the wheel is disabled in config or the player is null, and unknown action
     * strings are ignored. The slot index is only read by use and delete.
     */
    public static void handleAction(ServerPlayer player, String action, int slot) {
        if (!ItemWheelConfig.isEnabled()) return;
        if (player == null) return;
        if ("save".equals(action)) {
            saveCurrentItem(player);
        } else if ("use".equals(action)) {
            useSavedItem(player, slot);
        } else if ("delete".equals(action)) {
            deleteSavedItem(player, slot);
        } else if ("request".equals(action)) {
            ItemWheelNetwork.sendSync(player);
        }
    }

    /**
     * Refused while equipment is locked, when the main hand is empty, or when no belt serial or
     * form can be found. Otherwise the held stack is saved under the belt's serial and form.
     */
    public static void saveCurrentItem(ServerPlayer player) {
        if (PenaltyService.isEquipLocked(player)) {
            actionBar(player, Component.translatable("message.generic_henshin_item_wheel.equip_locked"));
            return;
        }
        ItemStack hand = player.getMainHandItem();
        if (hand.isEmpty()) {
            actionBar(player, Component.translatable("message.generic_henshin_item_wheel.empty_hand"));
            return;
        }
        // 允许手持的是武器(剑/斧/弓等)或游戏内任意物品
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String serial = KrcCompat.ensureBeltSerial(belt);
        String fid = currentFormId(player, belt);
        if (serial == null || fid == null) {
            actionBar(player, Component.translatable("message.generic_henshin_item_wheel.no_form"));
            return;
        }
        // A copy is stored, so later changes to the held stack do not change the saved one.
        if (!ItemWheelData.addItem(player, serial, fid, hand.copy())) {
            actionBar(player, Component.translatable("message.generic_henshin_item_wheel.save_failed"));
            return;
        }
        // A damageable item leaves the hand and the stored copy keeps its durability. From then on
        // it is summoned and recalled through the wheel instead of being used in place.
        if (isDamageable(hand)) {
            // 耐久物品：储存后从手上消失，作为「绑卡项」使用
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            ItemWheelNetwork.sendSync(player);
            actionBar(player, Component.translatable("message.generic_henshin_item_wheel.bound", hand.getHoverName()));
            GenericHenshinMod.LOGGER.info("[WheelBind] {} bound {} (durability kept), serial={}, form={}",
                player.getName().getString(), BuiltInRegistries.ITEM.getKey(hand.getItem()).toString(), serial, fid);
            return;
        }
        // A non-damageable item stays in the hand; the wheel only keeps a copy of it.
        ItemWheelNetwork.sendSync(player);
        actionBar(player, Component.translatable("message.generic_henshin_item_wheel.saved", hand.getHoverName()));
    }

    /**
     * The slot is an index into getCombinedList, which puts saved entries first and then the two
     * weapon slots. Example: with two saved entries, index 2 or 3 is a weapon slot, and index 4 or
     * -1 is ignored.
     */
    public static void useSavedItem(ServerPlayer player, int slot) {
        if (PenaltyService.isEquipLocked(player)) {
            actionBar(player, Component.translatable("message.generic_henshin_item_wheel.equip_locked"));
            return;
        }
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String serial = KrcCompat.ensureBeltSerial(belt);
        String fid = currentFormId(player, belt);
        if (serial == null || fid == null) return;

        List<WheelSlot> slots = getCombinedList(player, serial, fid);
        if (slot < 0 || slot >= slots.size()) return;
        WheelSlot ws = slots.get(slot);

        // A damageable entry toggles: if a marked copy for this serial and form is out anywhere,
        // it is recalled; otherwise the entry is summoned.
        if (ws.type == 0) {
            /* 非武器：使用或取回绑卡项 */
            if (ws.isDamageable) {
                if (isBoundOut(player, serial, fid)) {
                    recallBound(player, serial, fid, ws.boundIdx);
                } else {
                    summonBound(player, serial, fid, ws.boundIdx);
                }
            } else {
                usePlain(player, serial, fid, ws.boundIdx);
            }
        } else if (ws.type == 1) {
            /* 武器：已召出则召回，否则召唤存储的武器 */
            if (isWeaponOut(player, serial)) {
                WeaponService.captureWeapon(player, serial, null);
                ItemWheelNetwork.sendSync(player);
                actionBar(player, Component.translatable("message.generic_henshin_item_wheel.weapon_recalled"));
                GenericHenshinMod.LOGGER.info("[WheelWeapon] {} recalled summoned weapons (serial={})", player.getName().getString(), serial);
            } else {
                WeaponService.giveFormWeapon(player, serial, fid);
                ItemWheelNetwork.sendSync(player);
                actionBar(player, Component.translatable("message.generic_henshin_item_wheel.weapon_summoned"));
                GenericHenshinMod.LOGGER.info("[WheelWeapon] {} summoned stored weapons (serial={}, form={})", player.getName().getString(), serial, fid);
            }
        }
    }

    /** 普通物品：使用后留在滚轮里，受冷却限制 */
    private static void usePlain(ServerPlayer player, String serial, String fid, int idx) {
        // The index is checked again against the raw entry list, because boundIdx counts raw
        // entries, including null ones.
        List<SavedItemEntry> entries = ItemWheelData.getList(player, serial, fid);
        if (idx < 0 || idx >= entries.size()) return;
        SavedItemEntry entry = entries.get(idx);
        if (entry == null || entry.itemId == null) return;
        // An empty result means the stored entry could not be turned back into a stack.
        ItemStack stack = ItemWheelData.loadStack(player, entry);
        if (stack.isEmpty()) {
            actionBar(player, Component.translatable("message.generic_henshin_item_wheel.invalid_item"));
            return;
        }
        // 载具物品：转发到载具桥接，召唤或收回
        if (KrcVehicleBridge.isVehicleItem(stack, player.level())) {
            KrcVehicleBridge.summonOrRecall(player, stack);
            return;
        }
        // 冷却检查：玩家级原版冷却 OR 滚轮条目级冷却
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return;
        if (ItemWheelData.isOnCooldown(player, serial, fid, entry.itemId)) return;
        // 使用前先设置冷却
        ItemWheelData.setCooldown(player, serial, fid, entry.itemId);
        if (RyukiCardWheelService.isRyukiCard(stack)) {
            // 龙骑卡项：交给卡片服务处理
            RyukiCardWheelService.useCard(player, stack);
        } else {
            // 普通物品：临时放到主手使用，之后还原主手物品
            ItemStack oldMain = player.getMainHandItem();
            // The use runs with the main hand holding a copy, and finally restores the old
            // main-hand stack even on an exception. The saved entry stays in the wheel, and
            // whatever the use does to the held stack is dropped.
            player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
            try {
                stack.use(player.level(), player, InteractionHand.MAIN_HAND);
            } catch (Throwable t) {
                LOGGER.warn("Failed to use saved item {}: {}", entry.itemId, t.toString());
            } finally {
                player.setItemInHand(InteractionHand.MAIN_HAND, oldMain);
            }
        }
        // 施加冷却效果
        ItemWheelData.applyCooldownEffect(player, stack.getItem());
    }

    /** 耐久物品：带绑定标记交给玩家（主手为空则放主手，否则放背包或掉落） */
    private static void summonBound(ServerPlayer player, String serial, String fid, int idx) {
        // Gives out a marked copy. It goes into the main hand if that hand is empty, otherwise
        // into the inventory, and is dropped at the player if the inventory has no room.
        List<SavedItemEntry> entries = ItemWheelData.getList(player, serial, fid);
        if (idx < 0 || idx >= entries.size()) return;
        ItemStack stack = ItemWheelData.loadStack(player, entries.get(idx));
        if (stack == null || stack.isEmpty()) {
            actionBar(player, Component.translatable("message.generic_henshin_item_wheel.invalid_item"));
            return;
        }
        stack = stack.copy();
        // The serial and form mark is what isBoundOut, collectBoundItems and onItemDestroy later
        // use to recognise this stack.
        markWheelBound(stack, serial, fid);
        ItemStack mainHand = player.getMainHandItem();
        if (mainHand.isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        } else if (!player.getInventory().add(stack.copy())) {
            player.drop(stack, false);
        }
        ItemWheelNetwork.sendSync(player);
        actionBar(player, Component.translatable("message.generic_henshin_item_wheel.bound_summoned", stack.getHoverName()));
        GenericHenshinMod.LOGGER.info("[WheelBind] {} summoned bound {} (slot {}), serial={}, form={}",
            player.getName().getString(), BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), idx, serial, fid);
    }

    /** 耐久物品：收回物品，不移除只更新条目 */
    private static void recallBound(ServerPlayer player, String serial, String fid, int idx) {
        // idx is only range-checked. Which stack is written back depends on what collectBoundItems
        // finds, not on the chosen slot.
        List<SavedItemEntry> entries = ItemWheelData.getList(player, serial, fid);
        if (idx < 0 || idx >= entries.size()) return;
        ItemStack bound = collectBoundItems(player, serial, fid);
        if (bound == null || bound.isEmpty()) return;
        // The stack is written back as collected into the entry with its item id (the one it was
        // summoned from, not always the chosen slot), so that entry keeps the wear it took.
        if (!ItemWheelData.addItem(player, serial, fid, bound)) return;
        ItemWheelNetwork.sendSync(player);
        actionBar(player, Component.translatable("message.generic_henshin_item_wheel.bound_recalled", bound.getHoverName()));
        GenericHenshinMod.LOGGER.info("[WheelBind] {} recalled bound {} (slot {}), serial={}, form={}",
            player.getName().getString(), BuiltInRegistries.ITEM.getKey(bound.getItem()).toString(), idx, serial, fid);
    }

    /**
     * Removes every stack marked for this serial and form and returns a copy of the first one
     * found, or null when none is out. The search goes inventory slots first, then main hand, off
     * hand, and item entities within 16 blocks. Extra matches are deleted and not returned.
     */
    private static ItemStack collectBoundItems(ServerPlayer player, String serial, String fid) {
        ItemStack result = null;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (isWheelBoundMatch(stack, serial, fid)) {
                if (result == null) result = stack.copy();
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        ItemStack mainHand = player.getMainHandItem();
        if (isWheelBoundMatch(mainHand, serial, fid)) {
            if (result == null) result = mainHand.copy();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        ItemStack offHand = player.getOffhandItem();
        if (isWheelBoundMatch(offHand, serial, fid)) {
            if (result == null) result = offHand.copy();
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
        // If the nearby scan fails, it is logged at debug level and whatever was already collected
        // from the inventory and hands is still returned.
        try {
            if (player.level() instanceof ServerLevel) {
                List<ItemEntity> nearby = ((ServerLevel) player.level()).getEntitiesOfClass(ItemEntity.class,
                    player.getBoundingBox().inflate(16.0),
                    e -> {
                        if (e == null || !e.isAlive()) return false;
                        ItemStack s = e.getItem();
                        return s != null && !s.isEmpty() && isWheelBoundMatch(s, serial, fid);
                    });
                for (ItemEntity itemEntity : nearby) {
                    ItemStack s = itemEntity.getItem();
                    if (result == null) result = s.copy();
                    // The dropped entity is discarded so the recalled item can no longer be picked
                    // up.
                    itemEntity.discard();
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("collectBoundItems nearby scan failed: {}", t.toString());
        }
        return result;
    }

    /** 绑卡项是否已召出（背包、手上或附近 16 格内的掉落物） */
    private static boolean isBoundOut(ServerPlayer player, String serial, String fid) {
        // Searches the same places as collectBoundItems but stops at the first match and changes
        // nothing. A failed nearby scan counts as not out.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (isWheelBoundMatch(stack, serial, fid)) return true;
        }
        if (isWheelBoundMatch(player.getMainHandItem(), serial, fid)) return true;
        if (isWheelBoundMatch(player.getOffhandItem(), serial, fid)) return true;
        try {
            if (player.level() instanceof ServerLevel) {
                return !((ServerLevel) player.level()).getEntitiesOfClass(ItemEntity.class,
                    player.getBoundingBox().inflate(16.0),
                    e -> {
                        if (e == null || !e.isAlive()) return false;
                        ItemStack s = e.getItem();
                        return s != null && !s.isEmpty() && isWheelBoundMatch(s, serial, fid);
                    }).isEmpty();
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("isBoundOut nearby scan failed: {}", t.toString());
        }
        return false;
    }

    /** 武器是否已召出：主手/副手/任意槽位或附近 16 格内的掉落物含匹配武器即视为召出 */
    private static boolean isWeaponOut(ServerPlayer player, String serial) {
        // Same search as isBoundOut, but for summoned weapons of this belt serial, whatever the
        // form. A failed nearby scan counts as not out.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isWeaponOutMatch(player.getInventory().getItem(i), serial)) return true;
        }
        if (isWeaponOutMatch(player.getMainHandItem(), serial)) return true;
        if (isWeaponOutMatch(player.getOffhandItem(), serial)) return true;
        try {
            if (player.level() instanceof ServerLevel) {
                return !((ServerLevel) player.level()).getEntitiesOfClass(ItemEntity.class,
                    player.getBoundingBox().inflate(16.0),
                    e -> {
                        if (e == null || !e.isAlive()) return false;
                        ItemStack s = e.getItem();
                        return s != null && !s.isEmpty() && isWeaponOutMatch(s, serial);
                    }).isEmpty();
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("isWeaponOut nearby scan failed: {}", t.toString());
        }
        return false;
    }

    /**
     * A summoned weapon that carries no belt serial matches any belt. Example: with serial "A", a
     * summoned weapon tagged "B" does not match, while one with no serial does.
     */
    private static boolean isWeaponOutMatch(ItemStack stack, String serial) {
        if (stack == null || stack.isEmpty()) return false;
        if (!KrcCompat.isSummonedWeapon(stack)) return false;
        String summonSerial = KrcCompat.getSummonedBeltSerial(stack);
        return summonSerial == null || serial.equals(summonSerial);
    }

    /**
     * Unlike save and use, deletion is not blocked by the equipment lock. Only type 0 slots can be
     * removed, by their raw entry index, and weapon slots are ignored.
     */
    public static void deleteSavedItem(ServerPlayer player, int slot) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String serial = KrcCompat.ensureBeltSerial(belt);
        String fid = currentFormId(player, belt);
        if (serial == null || fid == null) return;
        List<WheelSlot> slots = getCombinedList(player, serial, fid);
        /* 只删除自存物品，不允许删除武器槽位 */
        if (slot >= 0 && slot < slots.size() && slots.get(slot).type == 0) {
            if (ItemWheelData.removeItem(player, serial, fid, slots.get(slot).boundIdx)) {
                ItemWheelNetwork.sendSync(player);
                actionBar(player, Component.translatable("message.generic_henshin_item_wheel.deleted"));
            }
        }
    }

    /* ═══════ 滚轮槽：类型 0=躯干自存 1=武器轮武器 ═══════ */
    private static final class WheelSlot {
        /**
         * For type 0, boundIdx is the index in ItemWheelData's raw list, which can differ from the
         * slot's position. Example: entries [A, null, B] give slots (0, 0) and (0, 2), and the
         * weapon slots then sit at positions 2 and 3.
         */
        int type;
        int boundIdx;    /* 仅 type=0 有效 */
        String formId;   /* 仅 type=1 有效 */
        boolean isDamageable;
        WheelSlot(int type, int boundIdx, String formId, boolean isDamageable) {
            this.type = type; this.boundIdx = boundIdx;
            this.formId = formId; this.isDamageable = isDamageable;
        }
    }

    /* ═══════ 合并躯干自存条目 + 武器轮武器 ═══════ */
    /**
     * 构建滚轮槽位列表：
     *   0. type=0 躯干自存条目 (SavedItemEntry)
     *   1. type=1 武器轮武器（主手槽与副手槽）
     */
    private static List<WheelSlot> getCombinedList(ServerPlayer player, String serial, String fid) {
        // Null entries and entries without an item id are skipped here and in getCurrentItems
        // alike, so the server's indices stay in line with the list sent to the client.
        List<WheelSlot> out = new ArrayList<>();
        /* 躯干自存条目 */
        List<SavedItemEntry> bodyEntries = ItemWheelData.getList(player, serial, fid);
        for (int i = 0; i < bodyEntries.size(); i++) {
            SavedItemEntry e = bodyEntries.get(i);
            if (e == null || e.itemId == null) continue;
            ItemStack stack = ItemWheelData.loadStack(player, e);
            // An entry whose stack fails to load counts as not damageable, so using it goes
            // through usePlain, which reports invalid_item.
            boolean dmg = false;
            if (!stack.isEmpty()) dmg = isDamageable(stack);
            out.add(new WheelSlot(0, i, null, dmg));
        }
        // Both weapon slots are added together when at least one of them is not broken, and both
        // are left out when both are broken.
        if (!isWeaponBroken(player, serial, fid)) {
            out.add(new WheelSlot(1, -1, fid, false));
            /* 副手武器槽 */
            out.add(new WheelSlot(1, -1, fid + "|off", false));
        }
        return out;
    }

    /** 形态的全部可召唤武器槽(主手+副手)是否都已破损 (任一未破损则返回 false → 可召唤) */
    private static boolean isWeaponBroken(ServerPlayer player, String serial, String fid) {
        // Both slots must be broken to hide the weapons. Example: an empty off-hand slot with a
        // working main-hand weapon returns false.
        return isSlotBroken(player, serial, fid) && isSlotBroken(player, serial, fid + "|off");
    }

    /** 单个武器槽是否破损：存储的武器为空，或其 ID 命中破损配置 */
    private static boolean isSlotBroken(ServerPlayer player, String serial, String slotFid) {
        // A missing stored weapon, including a failed reflective call, counts as broken, as does a
        // weapon whose registry id HenshinConfig lists as broken for this serial.
        ItemStack weapon = loadStoredWeaponReflect(player, serial, slotFid);
        if (weapon == null || weapon.isEmpty()) return true;
        String weaponId = BuiltInRegistries.ITEM.getKey(weapon.getItem()).toString();
        return HenshinConfig.isWeaponBroken(serial, weaponId);
    }

    /**
     * 反射调用 WeaponService.loadStoredWeapon(ServerPlayer, String, String)。
     */
    private static ItemStack loadStoredWeaponReflect(ServerPlayer player, String serial, String fid) {
        // The method is looked up and made accessible on every call, and it is invoked with a null
        // receiver, so it must be static. Any failure, including a missing method or a wrong
        // signature, is logged at debug level and gives null.
        try {
            Class<?> cls = WeaponService.class;
            Method m = cls.getDeclaredMethod("loadStoredWeapon", ServerPlayer.class, String.class, String.class);
            m.setAccessible(true);
            Object out = m.invoke(null, player, serial, fid);
            if (out instanceof ItemStack) return (ItemStack) out;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("WheelWeapon loadStoredWeapon reflect failed ({}): {}", fid, t.toString());
        }
        return null;
    }

    /* ═══════ 解析当前形态 ═══════ */
    /**
     * 解析当前形态ID：
     * 1. 获取当前腰带序列号
     * 2. 使用 lastForm（最近变身），须为有效的形态切换物品
     * 3. 否则 fallback 首个基础形态
     */
    public static String currentFormId(ServerPlayer player, ItemStack belt) {
        // Returns null when the feet item is not a belt. The player's last form for this belt is
        // used only if it names a registered form-change item. Otherwise the belt's first base
        // form is used, or null when it has none.
        if (belt == null || belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return null;
        String serial = KrcCompat.ensureBeltSerial(belt);
        String form = HenshinConfig.lastForm(player.getUUID(), serial);
        if (form == null || !isValidForm(form)) {
            List<String> ids = KrcCompat.getBeltBaseFormIds(belt.getItem());
            if (!ids.isEmpty()) {
                form = ids.get(0);
            } else {
                return null;
            }
        }
        return form;
    }

    /** 获取当前形态的自存物品列表及可召唤武器（复制，用于发送同步） */
    public static List<ItemStack> getCurrentItems(ServerPlayer player) {
        // Builds the list sent to the client in the same order as getCombinedList: loaded saved
        // entries, then the main-hand weapon and then the off-hand weapon. Each weapon appears
        // only if its stored stack is not empty.
        List<ItemStack> out = new ArrayList<>();
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String serial = KrcCompat.ensureBeltSerial(belt);
        String fid = currentFormId(player, belt);
        if (serial == null || fid == null) return out;

        List<SavedItemEntry> entries = ItemWheelData.getList(player, serial, fid);
        for (SavedItemEntry e : entries) {
            if (e == null || e.itemId == null) continue;
            ItemStack s = ItemWheelData.loadStack(player, e);
            // Entries that fail to load are sent as empty stacks, so the client's slots line up
            // with getCombinedList, and copies are sent so the stored stacks are not changed.
            out.add(s.copy());
        }
        
        if (!isWeaponBroken(player, serial, fid)) {
            /* 武器槽1（主手）：名称后标记 ×0 */
            ItemStack w = loadStoredWeaponReflect(player, serial, fid);
            if (w != null && !w.isEmpty()) {
                ItemStack display = w.copy();
                // The suffix is set on a display copy only, so the stored weapon keeps its own
                // name.
                display.set(DataComponents.CUSTOM_NAME,
                    display.getHoverName().copy().append(Component.literal(" ×0")));
                out.add(display);
            }
            /* 武器槽2（副手）：名称后标记 ×1 */
            ItemStack ow = loadStoredWeaponReflect(player, serial, fid + "|off");
            if (ow != null && !ow.isEmpty()) {
                ItemStack od = ow.copy();
                od.set(DataComponents.CUSTOM_NAME,
                    od.getHoverName().copy().append(Component.literal(" ×1")));
                out.add(od);
            }
        }
        
        return out;
    }

    /**
     * A malformed id makes ResourceLocation.parse throw, and the exception is caught, so such a
     * form counts as invalid.
     */
    private static boolean isValidForm(String fid) {
        try {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(fid));
            return item != null && KrcCompat.isFormChangeItem(item);
        } catch (Exception e) { return false; }
    }

    /**
     * 检查物品是否为可损耗物品（有耐久度）。
     * 工具/武器/盔甲/弓/三叉戟等可使用并损耗的物品返回 true。
     */
    private static boolean isDamageable(ItemStack stack) {
        // Any Throwable from the damageable check is treated as not damageable, so the item is
        // saved as a plain entry.
        try {
            return stack != null && !stack.isEmpty() && stack.isDamageableItem();
        } catch (Throwable t) {
            return false;
        }
    }

    /** 给物品打绑卡轮绑定标记（绑定腰带序列号与形态），供收回与损坏时识别 */
    private static void markWheelBound(ItemStack stack, String serial, String formId) {
        // Existing custom data is copied and extended, so other tags on the stack survive. The
        // serial and form are written only when they are non-empty.
        if (stack == null || stack.isEmpty()) return;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = (cd != null) ? cd.copyTag() : new CompoundTag();
        tag.putBoolean(WHEEL_BOUND, true);
        if (serial != null && !serial.isEmpty()) tag.putString(WHEEL_SERIAL, serial);
        if (formId != null && !formId.isEmpty()) tag.putString(WHEEL_FORM, formId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    
    /**
     * The tag is read in place without copying and is not changed here.
     */
    private static boolean isWheelBound(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        CompoundTag t = cd.getUnsafe();
        return t != null && t.getBoolean(WHEEL_BOUND);
    }
    
    /**
     * The stack must carry the bound mark, and its serial and form tags must both equal the given
     * values.
     */
    private static boolean isWheelBoundMatch(ItemStack stack, String serial, String formId) {
        if (!isWheelBound(stack)) return false;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag t = (cd != null) ? cd.getUnsafe() : null;
        if (t == null) return false;
        String bs = t.getString(WHEEL_SERIAL);
        if (bs == null || !bs.equals(serial)) return false;
        String bf = t.getString(WHEEL_FORM);
        return bf == null || bf.equals(formId);
    }
    
    /**
     * A missing or empty serial tag gives null, which onItemDestroy treats as not bound to any
     * wheel.
     */
    private static String getWheelSerial(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag t = cd.getUnsafe();
        if (t == null) return null;
        String s = t.getString(WHEEL_SERIAL);
        return (s != null && !s.isEmpty()) ? s : null;
    }
    
    /**
     * Same as getWheelSerial but for the form tag.
     */
    private static String getWheelForm(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag t = cd.getUnsafe();
        if (t == null) return null;
        String s = t.getString(WHEEL_FORM);
        return (s != null && !s.isEmpty()) ? s : null;
    }

    /**
     * These keys are written by markWheelBound and read by every check above, so renaming one
     * stops existing marked stacks from being recognised.
     */
    private static final String WHEEL_BOUND = "GH_Wheel_Bound";
    private static final String WHEEL_SERIAL = "GH_Wheel_Serial";
    private static final String WHEEL_FORM = "GH_Wheel_Form";

    /**
     * Passing true shows the message over the hotbar rather than in chat; a null player or message
     * is ignored.
     */
    private static void actionBar(ServerPlayer player, Component message) {
        if (player == null || message == null) return;
        player.displayClientMessage(message, true);
    }
}
