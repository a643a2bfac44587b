/*
 * Server-side controller for a Kaixa transformation a player starts, keeping one HenshinState per
 * player UUID in a concurrent map. tryHenshin checks the belt in the feet slot, sends the
 * animation to players in the dimension, records state, and swaps the main hand for a flagged
 * phone prop while saving the old stack. tick must run for each player every server tick. Once
 * armorAppearTick has passed, it calls finishHenshin, which rechecks the belt, summons or equips
 * armor and gives the form weapon. Once lockTicks has passed, it restores the main hand, removes
 * the state and stops the animation; death or a changed belt take that same restore path early.
 */
package com.example.generichenshin.kaixa;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.HenshinSequence;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Kaixa 玩家自助变身。
 *
 * <h3>流程</h3>
 * 1. 服务端调 {@link #tryHenshin}：检查脚部槽位是否为 Kaixa 腰带。
 * 2. 播放变身动画，把主手换成带临时标记的变身道具（kamenridercraft:kaixa_phone），保存原主手副本。
 * 3. 到 armorAppearTick 时播放音效与粒子，召唤 / 装备装甲并发放形态武器。
 * 4. 锁时长 lockTicks 结束后恢复主手、清理状态并停止动画。
 *
 * <h3>兜底与失败路径</h3>
 * - 脚部不是腰带 / 不是 Kaixa 腰带：直接 return false（不发动画，不进入锁定状态）。
 * - 玩家在锁窗中死亡：立刻恢复主手并停动画。
 * - 变身过程中腰带被移除：中止并恢复主手。
 */
public final class KaixaHenshinController {

    /** 玩家 UUID → HenshinState */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Lazily resolved kaixa_phone stack, shared by all players and only copied before use. It is
     * EMPTY when the item is not registered.
     */
    private static volatile ItemStack HENSHIN_PROP = null;
    private static volatile boolean  HENSHIN_PROP_RESOLVED = false;

    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            // The flag is set before the lookup, so an unresolved item is not looked up again.
            HENSHIN_PROP_RESOLVED = true;
            net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("kamenridercraft", "kaixa_phone"));
            // An empty result makes tryHenshin skip the main-hand swap entirely.
            HENSHIN_PROP = (item != null && item != Items.AIR) ? new ItemStack(item) : ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    /** 恢复变身时替换的主手道具，并删除临时物品 */
    public static void restoreMainHand(ServerPlayer player) {
        try {
            UUID puuid = player.getUUID();
            HenshinState state = ACTIVE.get(puuid);
            // State is read from ACTIVE, so callers must run this before removing the player's
            // entry. Once the entry is gone, this returns without touching the inventory.
            if (state == null) return;
            // The flag makes repeated calls no-ops, since the death, abort and lock-end paths can
            // each reach this.
            if (state.mainHandRestored) return;
            state.mainHandRestored = true;
            // 仅在确实替换过主手时，把原物品恢复到原始 slot
            ItemStack back = state.prevMainHand;
            // selectedSlot stays -1 when no prop was placed. Then back is EMPTY and only the sweep
            // below runs.
            if (state.selectedSlot >= 0) {
                try {
                    // Writes to the hotbar index captured at start, not to whatever slot is
                    // selected now, but only in place of the prop or into an emptied slot: an item
                    // the player has put there since stays.
                    ItemStack there = player.getInventory().getItem(state.selectedSlot);
                    if (there.isEmpty() || HenshinSequence.isProp(there)) {
                        player.getInventory().setItem(state.selectedSlot, back);
                        back = ItemStack.EMPTY;
                    }
                } catch (Throwable t) {
                    // 兜底：直接写主手
                    player.setItemSlot(EquipmentSlot.MAINHAND, back);
                    back = ItemStack.EMPTY;
                }
            }
            // 从背包中删除带 generic_henshin_temp 标记的临时物品
            try {
                // Every slot is scanned, and any stack with generic_henshin_temp matches, whoever
                // placed it. Example: the prop moved from hotbar 0 to slot 20 and hotbar 0 now
                // holds a sword; the sword stays and slot 20 receives the saved item. Further
                // flagged stacks are cleared with EMPTY.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack s = player.getInventory().getItem(i);
                    if (s.isEmpty() || !s.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)) continue;
                    CompoundTag tag = s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA).copyTag();
                    if (tag.getBoolean("generic_henshin_temp")) {
                        // A prop the player moved takes the saved item, if it has not gone back.
                        player.getInventory().setItem(i, back);
                        back = ItemStack.EMPTY;
                    }
                }
                // With no prop left to take its place, the saved item goes into the inventory.
                if (!back.isEmpty() && !player.getInventory().add(back)) player.drop(back, false);
            } catch (Throwable t) { /* 忽略 */ }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KaixaHenshin: restoreMainHand failed: {}", t.toString());
        }
    }

    private KaixaHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        // Each rejection returns false before any state, animation or item change. True means a
        // henshin is running, either new or already in progress.
        if (!KrcCompat.ensureInit()) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String rider = KrcCompat.getRiderName(belt.getItem());
        if (rider == null || !rider.toLowerCase().contains("kaixa")) return false;
        // A repeated call during the lock returns true without restarting the timer or swapping
        // the hand again.
        if (ACTIVE.containsKey(player.getUUID())) return true;   // 锁窗中不重发

        // 立刻播+锁
        playHenshinAnimation(player, HenshinTimingConfig.rider("kaixa").animationId());
        String serial = KrcCompat.ensureBeltSerial(belt);
        String form = currentFormId(player, belt);
        // startTick is the player's own tickCount, so tick measures elapsed time per player.
        HenshinState state = new HenshinState(isInitial, belt, form, serial,
                player.tickCount);

        // 切换主手道具
        ItemStack prop = henshinProp();
        // The swap is skipped when the prop is unresolved or the player already holds that item.
        // selectedSlot then stays -1 and nothing is restored later.
        if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
            state.prevMainHand = player.getMainHandItem().copy();
            // The hotbar index is captured so the item can go back there even after the player
            // scrolls to another slot.
            state.selectedSlot = player.getInventory().selected;
            ItemStack toSet = prop.copy();
            // 标记为临时物品，恢复主手时可识别并删除
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("generic_henshin_temp", true);
            toSet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(EquipmentSlot.MAINHAND, toSet);
        }

        // The entry is added only after the swap, so tick never sees a half-built state.
        ACTIVE.put(player.getUUID(), state);
        if (com.example.generichenshin.GenericHenshinMod.LOGGER.isDebugEnabled()) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.debug("KaixaHenshin: {} started henshin, lock {}t, initial={}",
                    player.getName().getString(), HenshinTimingConfig.rider("kaixa").lockTicks(), isInitial);
        }
        return true;
    }

    /** 服务端 tick 调用。检查每个 active 玩家：装甲出现 tick 触发变身完成；锁时长到时撤锁。 */
    public static void tick(ServerPlayer player) {
        UUID puuid = player.getUUID();
        HenshinState state = ACTIVE.get(puuid);
        if (state == null) return;
        // 玩家死亡 → 中止
        if (!player.isAlive()) { restoreMainHand(player); ACTIVE.remove(puuid); stopHenshinAnimation(player); return; }
        // Elapsed ticks since start: startTick 1000 and tickCount 1020 give dt 20, which is
        // compared with the per-rider config values.
        int dt = player.tickCount - state.startTick;
        // armorSummoned makes this step fire once even though dt keeps growing. It is checked
        // before the lock, so if both thresholds are met on one tick, the armor comes first.
        if (!state.armorSummoned && dt >= HenshinTimingConfig.rider("kaixa").armorAppearTick()) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }
        // If finishHenshin aborted on this tick, the entry is already gone and restoreMainHand
        // returns early.
        if (dt >= HenshinTimingConfig.rider("kaixa").lockTicks()) {
            restoreMainHand(player);
            ACTIVE.remove(puuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID playerUUID) {
        return ACTIVE.containsKey(playerUUID);
    }

    /** 清理玩家的变身状态 */
    public static void clear(UUID playerUUID) { ACTIVE.remove(playerUUID); }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // 腰带已被移除则中止变身
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Swapped for another rider's belt during the lock counts as removed.
        String rider = KrcCompat.getRiderName(belt.getItem());
        // Any of these aborts: an empty slot, a non-belt, a belt with no rider name, or another
        // rider's belt.
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem()) || rider == null || !rider.toLowerCase().contains("kaixa")) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.debug("KaixaHenshin: belt removed or changed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.CONDUIT_ACTIVATE, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
        if (player.level() instanceof ServerLevel srv) {
            srv.sendParticles(net.minecraft.core.particles.ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1, player.getZ(), 40, 0.5, 0.6, 0.5, 0.05);
        }
        // isInitial chooses between summoning new armor and equipping armor already in the
        // inventory.
        if (state.isInitial) {
            net.minecraft.network.chat.Component err = ArmorService.summonArmor(player, belt.getItem());
            // On error, the message goes to the player and the weapon and voice line are skipped.
            // The state stays in ACTIVE, so the lock still ends and restores the hand.
            if (err != null) { player.sendSystemMessage(err); return; }
            // 成功后才标记腰带已用
            KrcCompat.markBeltUsed(belt);
        } else {
            net.minecraft.network.chat.Component err = ArmorService.equipFromInventory(player, belt.getItem());
            if (err != null) { player.sendSystemMessage(err); return; }
        }
        // serial and formId were captured at start, so a form change during the lock does not
        // alter the weapon given.
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
        if (com.example.generichenshin.GenericHenshinMod.LOGGER.isDebugEnabled()) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.debug("KaixaHenshin: {} finished, armor summoned", player.getName().getString());
        }
    }

    /**
     * Prefers the last form saved for this player and belt serial, then the belt's first base
     * form. It returns an empty string when the belt lists none.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String last = com.example.generichenshin.config.HenshinConfig.lastForm(player.getUUID(), serial);
        if (last != null && !last.isEmpty()) return last;
        // 否则取腰带内置 form 列表的首个
        java.util.List<String> staticForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return staticForms.isEmpty() ? "" : staticForms.get(0);
    }

    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        if (!(player.level() instanceof ServerLevel srv)) return;
        // The packet goes to every player in the same dimension, the transforming player included.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(
                srv,
                new com.example.generichenshin.network.PlayerAnimationPacket(player.getId(), animationId));
    }

    /** 向同维度玩家发送停止变身动画的包 */
    private static void stopHenshinAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel srv)) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(srv,
                new com.example.generichenshin.network.StopPlayerAnimationPacket(player.getId()));
    }

    /**
     * Per-player state, reached only through ACTIVE and changed by tick, finishHenshin and
     * restoreMainHand.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        boolean armorSummoned;
        // 保存替换主手前的状态，锁时长结束后恢复；selectedSlot 为 -1 表示未替换
        net.minecraft.world.item.ItemStack prevMainHand = net.minecraft.world.item.ItemStack.EMPTY;
        int selectedSlot = -1;
        /**
         * Set by the first restoreMainHand call, so later calls skip the restore.
         */
        boolean mainHandRestored;
        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt; this.formId = formId; this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
