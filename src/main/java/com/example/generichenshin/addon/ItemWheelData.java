/*
 * Keeps each player's saved wheel items and per-action cooldowns in memory, keyed by
 * "UUID|kind|form" strings. Each item is stored as Base64 text of GZip-compressed NBT from
 * ItemStack.save, and loadStack decodes it again using the player's registry access. Every change
 * calls markDirty, which restarts a 40-tick countdown; onServerTick counts it down and then calls
 * flush, which writes the whole map as pretty-printed JSON. Server stop flushes once more.
 * setWorldDir must run first, because load and flush do nothing while the path is null. Cooldowns
 * are never written to disk.
 */
package com.example.generichenshin.addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 道具轮盘数据管理 — 每个 (玩家, 类型, 目标形态) 维护一个有序道具列表，
 * 持久化到世界存档目录 {@code generic_henshin_item_wheel/items.json}。
 *
 * <p>每个道具条目以 NBT GZip 压缩的 Base64 存储完整 ItemStack 数据（含 NBT），
 * 整个数据集保存在内存中，落盘为 JSON。
 *
 * <p>独立的冷却系统：每个动作各自独立计时。
 */
public final class ItemWheelData {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");
    private static final Gson   GSON   = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The captured generic type lets Gson rebuild real lists of SavedItemEntry rather than untyped
     * maps.
     */
    private static final Type   MAP_TYPE = new TypeToken<Map<String, List<SavedItemEntry>>>() {}.getType();

    /** key: "playerUUID|kind|targetForm" → 道具列表 */
    private static final Map<String, List<SavedItemEntry>> DATA = new ConcurrentHashMap<>();
    /** 冷却结束时间（游戏 tick），独立于变身冷却。key: "playerUUID|kind|form|action" */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Stays null until setWorldDir is called, and load and flush return early while it is null.
     */
    private static Path dataPath;
    /**
     * Together with saveDelayTicks this delays saving: each markDirty resets the countdown, so a
     * burst of edits leads to a single write 40 ticks after the last edit.
     */
    private static boolean dirty;
    private static int saveDelayTicks;

    private ItemWheelData() {}

    // ===== 生命周期 =====

    public static void setWorldDir(Path worldSavePath) {
        dataPath = worldSavePath.resolve("generic_henshin_item_wheel").resolve("items.json");
    }

    public static void load() {
        // Clearing first stops entries from an earlier world from carrying over, and a missing
        // file leaves the map empty.
        DATA.clear();
        if (dataPath == null || !Files.exists(dataPath)) return;
        try {
            String json = Files.readString(dataPath, StandardCharsets.UTF_8);
            Map<String, List<SavedItemEntry>> loaded = GSON.fromJson(json, MAP_TYPE);
            // Gson returns null for an empty file, so only a parsed map is merged in.
            if (loaded != null) DATA.putAll(loaded);
        } catch (Exception e) {
            // A read or parse error is only logged and leaves DATA empty.
            LOGGER.warn("Failed to load item wheel data: {}", e.toString());
        }
    }

    /**
     * Synchronized so that two callers cannot write the file at the same time.
     */
    public static synchronized void flush() {
        if (!dirty || dataPath == null) return;
        try {
            Files.createDirectories(dataPath.getParent());
            Files.writeString(dataPath, GSON.toJson(DATA), StandardCharsets.UTF_8);
            // dirty is cleared only after a successful write. After an IOException it stays true,
            // but the countdown has already reached zero, so the next attempt waits for another
            // markDirty or for server stop.
            dirty = false;
        } catch (IOException e) {
            LOGGER.warn("Failed to save item wheel data: {}", e.toString());
        }
    }

    public static void markDirty() {
        dirty = true;
        saveDelayTicks = 40;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The countdown is decremented only while it is positive. Example: markDirty sets 40, and
        // the 40th post-tick takes it from 1 to 0 and flushes.
        if (saveDelayTicks > 0 && --saveDelayTicks <= 0 && dirty) {
            flush();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        flush();
    }

    // ===== 道具列表 =====

    private static String key(ServerPlayer player, String kind, String form) {
        return player.getUUID() + "|" + kind + "|" + form;
    }

    public static List<SavedItemEntry> getList(ServerPlayer player, String kind, String form) {
        // Even a plain read creates and stores an empty list for a new key, which is then saved
        // with the rest. The returned list is the live one, and the mutators below lock on it.
        return DATA.computeIfAbsent(key(player, kind, form), k -> new ArrayList<>());
    }

    /** 添加道具（按 itemId 去重，已存在则覆盖），返回是否成功 */
    public static boolean addItem(ServerPlayer player, String kind, String form, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // The registry ID, such as "minecraft:diamond_sword", is the key used to detect
        // duplicates.
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (itemId == null || itemId.equals("minecraft:air")) return false;
        // Serialization happens before the list lock is taken; a failure rejects the add.
        String b64 = toBase64(player, stack);
        if (b64 == null) return false;

        List<SavedItemEntry> list = getList(player, kind, form);
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                // A match is by item ID only, so two differently enchanted copies of the same item
                // share one slot, and the newer one replaces the older in place.
                if (itemId.equals(list.get(i).itemId)) {
                    list.set(i, new SavedItemEntry(itemId, b64));
                    markDirty();
                    return true;
                }
            }
            // The cap applies only to new IDs, and replacements still succeed when the list is
            // full. Example: with a cap of 8 and 8 entries, a ninth distinct ID returns false.
            if (list.size() >= ItemWheelConfig.getMaxSavedPerForm()) {
                return false; // 超过上限
            }
            list.add(new SavedItemEntry(itemId, b64));
            markDirty();
            return true;
        }
    }

    public static boolean removeItem(ServerPlayer player, String kind, String form, int index) {
        List<SavedItemEntry> list = getList(player, kind, form);
        synchronized (list) {
            // Out-of-range indices are rejected. After a removal, the later entries shift down by
            // one.
            if (index < 0 || index >= list.size()) return false;
            list.remove(index);
            markDirty();
            return true;
        }
    }

    public static boolean removeItemById(ServerPlayer player, String kind, String form, String itemId) {
        List<SavedItemEntry> list = getList(player, kind, form);
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                SavedItemEntry e = list.get(i);
                // Null entries, which can come from the JSON, are skipped, and only the first
                // match is removed.
                if (e != null && itemId.equals(e.itemId)) {
                    list.remove(i);
                    markDirty();
                    return true;
                }
            }
            return false;
        }
    }

    /** 用新物品替换指定位置（保留位置，更新内容） */
    public static boolean updateEntry(ServerPlayer player, String kind, String form, int index, ItemStack stack) {
        if (stack == null || stack.isEmpty() || index < 0) return false;
        List<SavedItemEntry> list = getList(player, kind, form);
        synchronized (list) {
            // Unlike addItem, there is no duplicate check here, so the new ID may already appear
            // elsewhere in the list.
            if (index < 0 || index >= list.size()) return false;
            String b64 = toBase64(player, stack);
            if (b64 == null) return false;
            list.set(index, new SavedItemEntry(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), b64));
            markDirty();
            return true;
        }
    }

    /** 从存储的条目恢复 ItemStack（含 NBT） */
    public static ItemStack loadStack(ServerPlayer player, SavedItemEntry entry) {
        if (entry == null || entry.b64 == null) return ItemStack.EMPTY;
        try {
            byte[] data = Base64.getDecoder().decode(entry.b64);
            // The NBT reader is capped at 2 MiB, and going past the cap falls into the catch.
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.create(2 * 1024 * 1024));
            // An unparseable tag gives EMPTY, so callers must handle EMPTY as well as a real
            // stack.
            return ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            LOGGER.warn("Failed to load saved item {}: {}", entry.itemId, e.toString());
            return ItemStack.EMPTY;
        }
    }

    private static String toBase64(ServerPlayer player, ItemStack stack) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The saved tag is cast to a compound before being GZip-compressed into the buffer.
            CompoundTag tag = (CompoundTag) stack.save(player.registryAccess());
            NbtIo.writeCompressed(tag, baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            LOGGER.warn("Failed to serialize item {}: {}", stack, e.toString());
            return null;
        }
    }

    // ===== 冷却 =====

    /** 检查某个动作是否在冷却中 */
    public static boolean isOnCooldown(ServerPlayer player, String kind, String form, String action) {
        // A missing key means no cooldown was ever set. The stored end tick is compared with the
        // game time of the player's current level.
        Long end = COOLDOWNS.get(cooldownKey(player, kind, form, action));
        if (end == null) return false;
        return player.serverLevel().getGameTime() < end;
    }

    /** 记录某个动作的冷却终结时间 */
    public static void setCooldown(ServerPlayer player, String kind, String form, String action) {
        // Overwrites any earlier end time. Example: at game time 1000 with a 100-tick config, the
        // action stays blocked for ticks 1000 to 1099.
        COOLDOWNS.put(cooldownKey(player, kind, form, action),
                player.serverLevel().getGameTime() + ItemWheelConfig.getCooldownTicks());
    }

    /**
     * 给玩家添加 penalty_cooldown 冷却效果。
     *
     * <p>持续时间取配置冷却时间与该道具 Item 剩余冷却中的较大者。
     */
    public static void applyCooldownEffect(ServerPlayer player, Item item) {
        // The configured duration is the floor; the item's own remaining cooldown can only make it
        // longer.
        int durationTicks = ItemWheelConfig.getCooldownTicks();

        // ── 通过反射读取该 Item 在 ItemCooldowns 中的剩余冷却 ──
        int currentTick = 0;
        int existingEnd = 0;
        try {
            // Reads the private tickCount and cooldowns fields by name, then the entry's endTime
            // field, from the player's ItemCooldowns.
            java.lang.reflect.Field tcField = ItemCooldowns.class.getDeclaredField("tickCount");
            tcField.setAccessible(true);
            currentTick = ((Number) tcField.get(player.getCooldowns())).intValue();

            java.lang.reflect.Field cdField = ItemCooldowns.class.getDeclaredField("cooldowns");
            cdField.setAccessible(true);
            Map<?, ?> cdMap = (Map<?, ?>) cdField.get(player.getCooldowns());
            Object entry = cdMap.get(item);
            if (entry != null) {
                java.lang.reflect.Field etField = entry.getClass().getDeclaredField("endTime");
                etField.setAccessible(true);
                existingEnd = ((Number) etField.get(entry)).intValue();
            }
        } catch (Throwable t) {
            // 反射失败时视为无剩余冷却，效果仍生效
        }

        // Example: a config of 100, endTime 250 and tickCount 100 give 150 remaining, so the
        // effect lasts 150 ticks. If reflection fails, both values stay 0 and the config value is
        // used.
        int itemCooldownRemaining = Math.max(0, existingEnd - currentTick);
        int finalDuration = Math.max(durationTicks, itemCooldownRemaining);

        // ── 添加冷却效果 ──
        Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.getHolder(
                ResourceKey.create(Registries.MOB_EFFECT,
                        ResourceLocation.fromNamespaceAndPath("generic_henshin", "penalty_cooldown")));
        // If generic_henshin:penalty_cooldown is not registered, no effect is applied.
        if (effect.isPresent()) {
            // Amplifier 0, not ambient, particles visible, icon shown.
            player.addEffect(new MobEffectInstance(effect.get(), finalDuration, 0, false, true, true));
        }
    }

    private static String cooldownKey(ServerPlayer player, String kind, String form, String action) {
        return player.getUUID() + "|" + kind + "|" + form + "|" + action;
    }

    /** 清除该玩家的冷却数据 */
    public static void clearPlayer(ServerPlayer player) {
        // The lists are the player's saved data and stay; only the cooldowns go.
        String prefix = player.getUUID() + "|";
        // The trailing "|" in the prefix limits the match to this player's whole UUID.
        COOLDOWNS.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
