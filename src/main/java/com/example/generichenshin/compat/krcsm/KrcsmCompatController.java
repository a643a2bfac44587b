/*
 * Runs a timed transformation sequence for a player whose feet slot holds a recognised belt, and
 * only when the "krcsm" mod is loaded. tryHenshin checks the belt against RIDERS, broadcasts the
 * animation, puts temporary props in the player's hands and stores a HenshinState in ACTIVE under
 * the player's UUID. tick is called once per server tick and counts ticks from the start: at
 * armorTick it runs finishHenshin, and at lockTick it calls restoreMainHand and drops the state.
 * restoreMainHand reads the saved hand items from ACTIVE, so the entry must stay in the map until
 * that call has run.
 */
package com.example.generichenshin.compat.krcsm;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.HenshinSequence;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;
import com.kelco.kamenridercraft.network.payload.AnimPayload;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * KRCSM 骑士变身序列控制器。
 *
 * 流程：
 *   - tryHenshin：播放 henshin 动画（AnimPayload 发往玩家所在维度），按配置给玩家临时道具
 *   - tick 到 armorTick：finishHenshin 换装甲、给形态武器
 *   - tick 到 lockTick：恢复主手/副手、清理临时道具、结束序列
 *
 * 入口参数：
 *   - isInitial=true：首次变身，召唤装甲
 *   - isInitial=false：已变身时换形态，从背包装备装甲
 */
public final class KrcsmCompatController {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private KrcsmCompatController() {}

    /**
     * 单条骑士变身序列配置。时刻以秒给出，换算为 tick（× 20）。
     *
     * anim 为 AnimPayload 直接使用的动画名。
     */
    private static final class RiderDef {
        final String anim;        // 动画名
        final int armorTick;      // 到此时刻换装甲并给形态武器
        final int lockTick;       // 到此时刻恢复主手并结束序列
        /**
         * When this is null, tryHenshin skips equipHenshinProp, so the player's hands are never
         * touched and restoreMainHand finds nothing to put back.
         */
        final String propId;      // 主要道具 registry id；null = 不给道具（仅切装甲）
        final String propId2;     // BOTH 模式副手道具的 id（ex-aid 用）
        /**
         * Only "OFF" and "BOTH" are tested for; any other value, null included, falls through to
         * the main-hand branch of equipHenshinProp.
         */
        final String hold;        // "MAIN" / "OFF" / "BOTH"

        RiderDef(String anim, double armorSec, double lockSec, String propId, String hold) {
            this(anim, armorSec, lockSec, propId, null, hold);
        }

        RiderDef(String anim, double armorSec, double lockSec, String propId, String propId2, String hold) {
            this.anim = anim;
            // Seconds become ticks by rounding, for example 4.75 × 20 = 95 ticks and 3.1 × 20 = 62
            // ticks. If lockTick is not above armorTick, as with ex_aid (60 and 60), both steps
            // fire in the same tick.
            this.armorTick = (int) Math.round(armorSec * 20);
            this.lockTick = (int) Math.round(lockSec * 20);
            this.propId = propId;
            this.propId2 = propId2;
            this.hold = hold;
        }
    }

    /**
     * Keys are matched against the lower-cased rider name from KrcCompat.getRiderName.
     * Map.ofEntries refuses duplicate keys, which would fail class initialisation.
     */
    private static final Map<String, RiderDef> RIDERS = java.util.Map.ofEntries(
        // 装甲时刻 = armorSec，恢复主手时刻 = lockSec
        java.util.Map.entry("hibiki",  new RiderDef("hibiki.henshin",   0.5,  3.1,  "kamenridercraft:henshin_onsa", "MAIN")),
        java.util.Map.entry("den_o",   new RiderDef("deno.henshin",     1.2,  1.5,  "kamenridercraft:rider_ticket_sword", "MAIN")),
        java.util.Map.entry("kiva",    new RiderDef("kiva.henshin",     3.5,  3.6,  "kamenridercraft:kivadriver", "MAIN")),
        java.util.Map.entry("fourze",  new RiderDef("fourze.henshin",   4.75, 9.0,  null, null)),
        java.util.Map.entry("gaim",    new RiderDef("gaim.henshin",     4.1,  4.5,  "kamenridercraft:orange_lockseed", "MAIN")),
        java.util.Map.entry("ghost",   new RiderDef("ghost.henshin",    4.25, 4.5,  "kamenridercraft:ore_ghost_eyecon", "MAIN")),
        java.util.Map.entry("ex_aid",     new RiderDef("exaid.henshin",     3.0,  3.0,  "kamenridercraft:mighty_action_x_gashat_lv_1", "kamenridercraft:mighty_action_x_gashat", "BOTH")),
        java.util.Map.entry("zero_one",   new RiderDef("zeroone.henshin",   2.4,  3.5,  "kamenridercraft:rising_hopper_progrisekey", "MAIN")),
        java.util.Map.entry("saber",   new RiderDef("saber.henshin",    0.1,  3.75, "kamenridercraft:brave_dragon_wonder_ride_book", "MAIN")),
        java.util.Map.entry("revi",    new RiderDef("revice.henshin",   3.15, 4.0,  "kamenridercraft:rex_vistamp", "MAIN")),
        java.util.Map.entry("gotchard",   new RiderDef("gotchard.henshin",  3.9,  5.5,  "kamenridercraft:hopper1_ride_chemy_card", "MAIN")),
        java.util.Map.entry("gavv",    new RiderDef("gavv.henshin",     1.3,  2.0,  "kamenridercraft:poppingummy_gochizo", "MAIN")),
        java.util.Map.entry("my_th",      new RiderDef("myth.henshin",      2.7,  3.0,  "kamenridercraft:ridegg_1", "MAIN"))
    );

    /** 进行中的变身会话。UUID → state。 */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    /** 目标 KRCSM mod 是否被玩家加载 */
    private static volatile boolean krcsmChecked = false;
    /**
     * The mod list is queried only on the first call, and later calls return the cached flag.
     */
    private static volatile boolean krcsmLoaded = false;

    private static boolean isKrcsmLoaded() {
        if (!krcsmChecked) {
            krcsmChecked = true;
            krcsmLoaded = ModList.get().isLoaded("krcsm");
        }
        return krcsmLoaded;
    }

    /**
     * Holds one in-progress sequence. The hand fields are filled by equipHenshinProp and read back
     * by restoreMainHand.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;          // 启动时的腰带
        final String formId;           // 要给的 GH 形态 id
        final String serial;
        final int startTick;
        final RiderDef def;
        ItemStack prevMainHand = ItemStack.EMPTY;
        ItemStack prevOffHand = ItemStack.EMPTY;
        /**
         * Records the hotbar index that was selected when the main-hand prop was given, so the
         * saved item goes back to that slot even if the player scrolls away.
         */
        int selectedSlot;
        boolean mainHandReplaced;
        boolean offHandReplaced;
        /**
         * Set on the first restore so that a later call for the same state, for example from
         * finishHenshin's abort followed by tick, does nothing.
         */
        boolean mainHandRestored;
        /**
         * Ensures finishHenshin runs at most once per sequence.
         */
        boolean armorSummoned;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick, RiderDef def) {
            this.isInitial = isInitial; this.belt = belt; this.formId = formId;
            this.serial = serial; this.startTick = startTick; this.def = def;
        }
    }

    /**
     * 入口：检测是否是 KRCSM 腰带并启动变身序列。
     * @return true=已接管（caller 应取消默认处理）；false=不是已知 KRCSM 腰带，走自带流程。
     */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        // Each false return leaves the caller to run its own default handling.
        if (!isKrcsmLoaded() || !KrcCompat.ensureInit()) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String riderName = KrcCompat.getRiderName(belt.getItem());
        if (riderName == null) return false;
        // Belts whose rider has no RIDERS entry, for example an unlisted rider, fall back to the
        // default flow.
        RiderDef def = RIDERS.get(riderName.toLowerCase());
        if (def == null) return false;
        // 已在序列中时不重复启动（防双按）
        if (ACTIVE.containsKey(player.getUUID())) return true;

        playHenshinAnimation(player, def.anim);

        String serial = KrcCompat.ensureBeltSerial(belt);
        // The form is fixed at start, so finishHenshin gives the weapon for this form even if the
        // stored last form changes mid-sequence.
        String formId = currentFormId(player, belt);
        HenshinState st = new HenshinState(isInitial, belt, formId, serial, player.tickCount, def);
        if (def.propId != null) equipHenshinProp(player, st, def.propId, def.propId2, def.hold);
        // The state is stored only after the props are in hand, so selectedSlot and the saved
        // stacks are complete before tick can see them.
        ACTIVE.put(player.getUUID(), st);
        return true;
    }

    /** 每 server tick 调用一次，按 ACTIVE state 推进。 */
    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        HenshinState st = ACTIVE.get(id);
        if (st == null) return;

        // On death, restoreMainHand runs before the entry is removed because it finds the saved
        // items through ACTIVE.
        if (!player.isAlive()) {
            restoreMainHand(player);
            ACTIVE.remove(id);
            return;
        }

        // Elapsed time uses the player's own tickCount. For example, a start at 1000 with a kiva
        // belt gives armor at 1070 and the end at 1072.
        int elapsed = player.tickCount - st.startTick;

        // 到装甲时刻：换装甲 + 给形态武器
        if (!st.armorSummoned && elapsed >= st.def.armorTick) {
            // The flag is set before the call, so an armor failure that returns early from
            // finishHenshin is not retried on later ticks. The sequence still ends at lockTick.
            st.armorSummoned = true;
            finishHenshin(player, st);
        }

        // 序列结束 → 恢复主手 + 清状态
        if (elapsed >= st.def.lockTick) {
            restoreMainHand(player);
            ACTIVE.remove(id);
        }
    }

    public static boolean isActive(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    /** 强制移除状态（不恢复主手） */
    public static void clear(UUID playerId) {
        // The saved hand items and any temporary props stay where they are, because nothing is
        // restored here.
        ACTIVE.remove(playerId);
    }

    /**
     * 恢复玩家主手。序列结束、玩家死亡和中途放弃时调用。
     *
     * 顺序：
     *   1. 恢复主手
     *   2. 还原副手
     *   3. 清理背包与周围掉落物中的临时道具
     */
    public static void restoreMainHand(ServerPlayer player) {
        // Every failure is logged and swallowed, so a problem here never aborts the tick or the
        // death handling that called it.
        try {
            HenshinState st = ACTIVE.get(player.getUUID());
            if (st == null) return;
            if (st.mainHandRestored) return;
            st.mainHandRestored = true;
            // A hand the player has since filled with another item keeps it; the saved item then
            // goes into the inventory once the props are gone.
            ItemStack mainBack = ItemStack.EMPTY, offBack = ItemStack.EMPTY;
            if (st.mainHandReplaced) {
                try {
                    // The saved item is written back to the recorded slot only if that slot is
                    // empty or still holds a prop.
                    ItemStack there = player.getInventory().getItem(st.selectedSlot);
                    if (there.isEmpty() || HenshinSequence.isProp(there)) player.getInventory().setItem(st.selectedSlot, st.prevMainHand);
                    else mainBack = st.prevMainHand;
                } catch (Throwable t) {
                    // If the slot write throws, this fallback writes to whatever main-hand slot is
                    // selected at the moment.
                    player.setItemSlot(EquipmentSlot.MAINHAND, st.prevMainHand);
                }
            }
            if (st.offHandReplaced) {
                if (player.getOffhandItem().isEmpty() || HenshinSequence.isProp(player.getOffhandItem())) player.setItemSlot(EquipmentSlot.OFFHAND, st.prevOffHand);
                else offBack = st.prevOffHand;
            }
            // Props are removed before the displaced items are re-added, so slots freed by the
            // props can take them.
            cleanupTempItems(player);
            for (ItemStack back : List.of(mainBack, offBack)) {
                // If the inventory cannot take the item, it is dropped in the world instead of
                // being lost.
                if (!back.isEmpty() && !player.getInventory().add(back)) player.drop(back, false);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KrcsmCompat: restoreMainHand failed: {}", t.toString());
        }
    }

    /** 扫描玩家 inventory + 周围掉落物，移除所有 generic_henshin_temp 标记的道具 */
    private static void cleanupTempItems(ServerPlayer player) {
        try {
            Inventory inv = player.getInventory();
            // Walks every slot the inventory reports and empties any stack whose custom data
            // carries the generic_henshin_temp flag set to true.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack item = inv.getItem(i);
                if (!item.isEmpty() && item.has(DataComponents.CUSTOM_DATA)) {
                    CustomData tag = item.get(DataComponents.CUSTOM_DATA);
                    if (tag.copyTag().getBoolean("generic_henshin_temp")) {
                        inv.setItem(i, ItemStack.EMPTY);
                    }
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KrcsmCompat: cleanup inventory temp items failed: {}", t.toString());
        }
        try {
            if (player.level() instanceof ServerLevel sl) {
                UUID pid = player.getUUID();
                // Props the player threw away are also found within 64 blocks of the player's
                // bounding box, on every side.
                for (ItemEntity ie : sl.getEntitiesOfClass(
                        ItemEntity.class, player.getBoundingBox().inflate(64),
                        e -> {
                            ItemStack s = e.getItem();
                            if (s.isEmpty() || !s.has(DataComponents.CUSTOM_DATA)) return false;
                            return s.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp");
                        })) {
                    Entity owner = ie.getOwner();
                    // Dropped props with no owner, or owned by this player, are removed, while
                    // tagged items owned by other players are left alone.
                    if (owner == null || owner.getUUID().equals(pid)) ie.discard();
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KrcsmCompat: cleanup dropped temp items failed: {}", t.toString());
        }
    }

    /**
     * Runs once at armorTick. It re-checks the belt, then gives armor, then the form weapon.
     */
    private static void finishHenshin(ServerPlayer player, HenshinState st) {
        // 腰带被摘下或不再是已知骑士的腰带 = 取消
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // The belt is read again because the player may have swapped or removed it after
        // tryHenshin.
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())
                || KrcCompat.getRiderName(belt.getItem()) == null
                || !RIDERS.containsKey(KrcCompat.getRiderName(belt.getItem()).toLowerCase())) {
            GenericHenshinMod.LOGGER.debug("KrcsmCompat: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            return;
        }

        // 装甲：首次变身召唤，否则从背包装备；失败时提示玩家
        if (st.isInitial) {
            Component msg = ArmorService.summonArmor(player, belt.getItem());
            // A non-null message is shown to the player and stops the rest of the step, so the
            // belt is not marked and no weapon is given.
            if (msg != null) { player.sendSystemMessage(msg); return; }
            KrcCompat.markBeltUsed(belt);
        } else {
            Component msg = ArmorService.equipFromInventory(player, belt.getItem());
            if (msg != null) { player.sendSystemMessage(msg); return; }
        }

        // 按形态给武器
        WeaponService.giveFormWeapon(player, st.serial, st.formId);

        PenaltyService.maybePlayTransformLine(player);
    }

    private static void playHenshinAnimation(ServerPlayer player, String anim) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        // Every player in the same dimension receives the animation packet, which names the
        // transforming player by UUID.
        PacketDistributor.sendToPlayersInDimension(sl,
            new AnimPayload(anim, "henshin", false, player.getStringUUID()));
    }

    /** 单 prop 重载 */
    private static void equipHenshinProp(ServerPlayer player, HenshinState st, String propId, String hold) {
        equipHenshinProp(player, st, propId, null, hold);
    }

    /**
     * 给玩家变身道具：
     *   "MAIN" → 主手拿 propId
     *   "OFF"  → 副手拿 propId
     *   "BOTH" → 主手拿 propId，副手拿 propId2（null 时副手也用 propId）
     */
    private static void equipHenshinProp(ServerPlayer player, HenshinState st,
                                         String propId, String propId2, String hold) {
        try {
            // A malformed id throws inside the try and is only logged, so the sequence continues
            // without a prop.
            Item prop = BuiltInRegistries.ITEM.get(ResourceLocation.parse(propId));
            if (prop == null || prop == Items.AIR) return;
            if ("OFF".equals(hold)) {
                // When the player already holds this item, nothing is saved or replaced, so
                // restoreMainHand leaves that hand as it is.
                if (player.getOffhandItem().getItem() == prop) return;
                st.prevOffHand = player.getOffhandItem().copy();
                st.offHandReplaced = true;
                player.setItemSlot(EquipmentSlot.OFFHAND, makeTempProp(prop));
            } else if ("BOTH".equals(hold)) {
                // With no second id, the off hand gets the same item as the main hand.
                Item prop2 = propId2 != null
                    ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(propId2)) : prop;
                if (player.getMainHandItem().getItem() != prop) {
                    st.prevMainHand = player.getMainHandItem().copy();
                    // The selected hotbar index is recorded here, together with the copied stack,
                    // for restoreMainHand.
                    st.selectedSlot = player.getInventory().selected;
                    st.mainHandReplaced = true;
                    player.setItemSlot(EquipmentSlot.MAINHAND, makeTempProp(prop));
                }
                // Checks the two hands separately, so only one of them may be replaced.
                if (prop2 != null && prop2 != Items.AIR && player.getOffhandItem().getItem() != prop2) {
                    st.prevOffHand = player.getOffhandItem().copy();
                    st.offHandReplaced = true;
                    player.setItemSlot(EquipmentSlot.OFFHAND, makeTempProp(prop2));
                }
            } else {
                if (player.getMainHandItem().getItem() == prop) return;
                st.prevMainHand = player.getMainHandItem().copy();
                st.selectedSlot = player.getInventory().selected;
                st.mainHandReplaced = true;
                player.setItemSlot(EquipmentSlot.MAINHAND, makeTempProp(prop));
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KrcsmCompat: equip henshin prop {} failed: {}", propId, t.toString());
        }
    }

    /**
     * 构造变身临时道具：标记 generic_henshin_temp + GH_Summoned_Weapon，
     * 并写入占位的 GH_Belt_Serial；cleanupTempItems 按 generic_henshin_temp 清理。
     */
    private static ItemStack makeTempProp(Item prop) {
        // Each prop is a fresh stack with its own custom data. Because cleanupTempItems checks
        // that flag, the prop is never mistaken for an item the player owned.
        ItemStack item = new ItemStack(prop);
        CompoundTag nbt = new CompoundTag();
        nbt.putBoolean("generic_henshin_temp", true);
        nbt.putBoolean("GH_Summoned_Weapon", true);
        nbt.putString("GH_Belt_Serial", "krcsm_prop_dummy");
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
        return item;
    }

    /**
     * 当前形态 = 该腰带上次记录的形态（HenshinConfig）；
     * 没有时降级到该腰带的首个 base form，都没有则为空串。
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        // A stored form is used only when it is non-null and non-empty.
        String lastForm = HenshinConfig.lastForm(player.getUUID(), serial);
        if (lastForm != null && !lastForm.isEmpty()) return lastForm;
        List<String> ids = KrcCompat.getBeltBaseFormIds(belt.getItem());
        // With no stored form and no base forms, an empty string is passed to
        // WeaponService.giveFormWeapon.
        return ids.isEmpty() ? "" : ids.get(0);
    }
}
