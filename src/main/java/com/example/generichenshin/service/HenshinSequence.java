package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The henshin sequence of the rider controllers (Kuuga, Agito, Decade, Zi-O, Ichigo, Faiz, Blade,
 * Ryuki), in the shape of KaixaHenshinController: the animation and the rider's start hook at the
 * press, an optional prop (tagged generic_henshin_temp) swapped into the main hand; the armor with a
 * glow at armorTick; at lockTicks the held item is put back, the lock ends and the animation stops.
 * HenshinService ticks it every second tick, so the phases compare elapsed ticks with >=. While a
 * player has a running sequence HenshinService summons no armor.
 */
public final class HenshinSequence {
    /** Animation id and phase ticks of one rider's sequence. */
    public record Timing(String animationId, int armorTick, int lockTicks) {
        public static Timing of(HenshinTimingConfig.RiderTiming t) {
            return new Timing(t.animationId(), t.armorAppearTick(), t.lockTicks());
        }
    }

    private final String name;
    private final Predicate<Item> isBelt;
    private final Supplier<Timing> timing;
    /** The prop for the worn belt, or null when the rider holds none. */
    private final Function<ItemStack, Item> prop;
    private final Consumer<ServerPlayer> onStart;
    private final Consumer<ServerPlayer> onArmor;
    /** Player UUID → running sequence. */
    private final Map<UUID, HenshinState> active = new ConcurrentHashMap<>();

    public HenshinSequence(String name, Predicate<Item> isBelt, Supplier<Timing> timing, Function<ItemStack, Item> prop,
                           Consumer<ServerPlayer> onStart, Consumer<ServerPlayer> onArmor) {
        this.name = name;
        this.isBelt = isBelt;
        this.timing = timing;
        this.prop = prop;
        this.onStart = onStart;
        this.onArmor = onArmor;
    }

    public boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isBelt.test(belt.getItem())) return false;
        // A repeat press during the sequence is swallowed without restarting it.
        if (active.containsKey(player.getUUID())) return true;
        broadcast(player, new PlayerAnimationPacket(player.getId(), timing.get().animationId()));
        HenshinState st = new HenshinState(isInitial, KrcCompat.ensureBeltSerial(belt),
                currentFormId(player, belt), player.tickCount);
        Item held = prop == null ? null : prop.apply(belt);
        // Without the prop, or with it already in hand, nothing is swapped and selectedSlot stays -1.
        if (held != null && held != Items.AIR && player.getMainHandItem().getItem() != held) {
            st.prevMainHand = player.getMainHandItem().copy();
            st.selectedSlot = player.getInventory().selected;
            ItemStack toSet = new ItemStack(held);
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("generic_henshin_temp", true);
            toSet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(EquipmentSlot.MAINHAND, toSet);
        }
        // Added after the swap, so restoreMainHand sees the saved slot.
        active.put(player.getUUID(), st);
        onStart.accept(player);
        GenericHenshinMod.LOGGER.debug("{}Henshin: {} started, initial={}", name, player.getName().getString(), isInitial);
        return true;
    }

    public void tick(ServerPlayer player) {
        HenshinState st = active.get(player.getUUID());
        if (st == null) return;
        if (!player.isAlive()) { end(player); return; }
        int elapsed = player.tickCount - st.startTick;
        Timing t = timing.get();
        if (!st.armorSummoned && elapsed >= t.armorTick()) {
            // Set first, so a failed summon is not retried.
            st.armorSummoned = true;
            finishHenshin(player, st);
        }
        if (elapsed >= t.lockTicks()) end(player);
    }

    /** Puts the saved main-hand item back and deletes every generic_henshin_temp stack, once per sequence. */
    public void restoreMainHand(ServerPlayer player) {
        try {
            // Does nothing once the state has left the map, so every caller runs it before removal.
            HenshinState st = active.get(player.getUUID());
            if (st == null || st.mainHandRestored) return;
            st.mainHandRestored = true;
            // Into the hotbar slot the item came from, whatever slot is selected now, in place of the
            // prop or into an emptied slot. An item the player has put there since stays, and the
            // saved one goes into the inventory after the props are gone.
            ItemStack back = st.selectedSlot >= 0 ? st.prevMainHand : ItemStack.EMPTY;
            ItemStack there = back.isEmpty() ? ItemStack.EMPTY : player.getInventory().getItem(st.selectedSlot);
            if (!back.isEmpty() && (there.isEmpty() || isProp(there))) {
                player.getInventory().setItem(st.selectedSlot, back);
                back = ItemStack.EMPTY;
            }
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                if (isProp(player.getInventory().getItem(i))) player.getInventory().setItem(i, ItemStack.EMPTY);
            }
            if (!back.isEmpty() && !player.getInventory().add(back)) player.drop(back, false);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("{}Henshin: restoreMainHand failed: {}", name, t.toString());
        }
    }

    /** A henshin prop: a stack marked generic_henshin_temp. */
    public static boolean isProp(ItemStack s) {
        return !s.isEmpty() && s.has(DataComponents.CUSTOM_DATA)
                && s.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp");
    }

    public boolean isActive(UUID uuid) {
        return active.containsKey(uuid);
    }

    /** Drops the state only; no packet is sent. */
    public void clear(UUID uuid) {
        active.remove(uuid);
    }

    private void finishHenshin(ServerPlayer player, HenshinState st) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isBelt.test(belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("{}Henshin: belt removed during henshin, abort", name);
            end(player);
            return;
        }
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }
        onArmor.accept(player);
        Component err = null;
        if (st.isInitial) {
            // As HenshinService's own first henshin: new armor, the belt's default form in its
            // slot, the belt marked used.
            err = ArmorService.summonArmor(player, belt.getItem());
            if (err == null) {
                Item def = KrcCompat.getDefaultFormItem(belt);
                if (def != null && def != Items.AIR && KrcCompat.isFormChangeItem(def)) {
                    KrcCompat.setFormItem(belt, def, KrcCompat.getFormSlot(def));
                    KrcCompat.setUpdateForm(belt);
                }
                KrcCompat.markBeltUsed(belt);
            }
        } else if (!ArmorStorageService.hasStoredArmor(player, st.serial)
                || ArmorStorageService.summonStoredArmor(player, belt.getItem()) != null) {
            // As toggleArmor: the stored set comes back; without one, or if that fails, the set
            // is equipped from the inventory.
            if (ArmorService.equipFromInventory(player, belt.getItem()) != null) {
                err = Component.translatable("message.generic_henshin.missing_full_armor");
            }
        }
        // On failure no weapon is given; the animation runs on until lockTicks.
        if (err != null) { player.displayClientMessage(err, true); return; }
        WeaponService.giveFormWeapon(player, st.serial, st.formId);
        PenaltyService.maybePlayTransformLine(player);
    }

    /** Puts a prop back, ends the sequence and stops the animation for everyone in the dimension. */
    private void end(ServerPlayer player) {
        if (prop != null) restoreMainHand(player);
        if (active.remove(player.getUUID()) != null) {
            broadcast(player, new StopPlayerAnimationPacket(player.getId()));
        }
    }

    /** Last form chosen on this belt serial, else the belt's first base form, else "". */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String last = HenshinConfig.lastForm(player.getUUID(), KrcCompat.ensureBeltSerial(belt));
        if (last != null && !last.isEmpty()) return last;
        List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return base.isEmpty() ? "" : base.get(0);
    }

    private static void broadcast(ServerPlayer player, CustomPacketPayload packet) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(level, packet);
        }
    }

    private static final class HenshinState {
        final boolean isInitial;
        final String serial;
        final String formId;
        final int startTick;
        boolean armorSummoned;
        /** The main-hand item before the swap; selectedSlot stays -1 unless tryHenshin swapped. */
        ItemStack prevMainHand = ItemStack.EMPTY;
        int selectedSlot = -1;
        boolean mainHandRestored;

        HenshinState(boolean isInitial, String serial, String formId, int startTick) {
            this.isInitial = isInitial;
            this.serial = serial;
            this.formId = formId;
            this.startTick = startTick;
        }
    }
}
