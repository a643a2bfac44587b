package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.ArmorStorageService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Faiz henshin, the sequence KaixaHenshinController copies: the "faiz" timing animation at start,
 * with the Faiz phone ({@value #PROP_ID}, tagged generic_henshin_temp) swapped into the main hand;
 * the armor with a chime and a glow at armorAppearTick; at lockTicks the held item is put back,
 * the lock ends and the animation stops. Timing from {@code HenshinTimingConfig.rider("faiz")}.
 */
public final class FaizHenshinController {

    /** Faiz's counterpart of Kaixa's kamenridercraft:kaixa_phone. */
    private static final String PROP_ID = "kamenridercraft:faiz_phone";

    /** Player UUID → running sequence. While an entry exists HenshinService summons no armor. */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private FaizHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isFaizBelt(belt.getItem())) return false;
        // A repeat press during the sequence is swallowed without restarting it.
        if (ACTIVE.containsKey(player.getUUID())) return true;
        broadcast(player, new PlayerAnimationPacket(player.getId(), HenshinTimingConfig.rider("faiz").animationId()));
        HenshinState st = new HenshinState(isInitial, KrcCompat.ensureBeltSerial(belt),
                currentFormId(player, belt), player.tickCount);
        Item prop = BuiltInRegistries.ITEM.get(ResourceLocation.parse(PROP_ID));
        // Without the phone, or with it already in hand, nothing is swapped and selectedSlot stays -1.
        if (prop != Items.AIR && player.getMainHandItem().getItem() != prop) {
            st.prevMainHand = player.getMainHandItem().copy();
            st.selectedSlot = player.getInventory().selected;
            ItemStack toSet = new ItemStack(prop);
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("generic_henshin_temp", true);
            toSet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(EquipmentSlot.MAINHAND, toSet);
        }
        // Added after the swap, so restoreMainHand sees the saved slot.
        ACTIVE.put(player.getUUID(), st);
        GenericHenshinMod.LOGGER.debug("FaizHenshin: {} started, initial={}", player.getName().getString(), isInitial);
        return true;
    }

    /** HenshinService calls this every second tick, so the phases compare elapsed ticks with >=. */
    public static void tick(ServerPlayer player) {
        HenshinState st = ACTIVE.get(player.getUUID());
        if (st == null) return;
        if (!player.isAlive()) { end(player); return; }
        int elapsed = player.tickCount - st.startTick;
        HenshinTimingConfig.RiderTiming timing = HenshinTimingConfig.rider("faiz");
        if (!st.armorSummoned && elapsed >= timing.armorAppearTick()) {
            // Set first, so a failed summon is not retried.
            st.armorSummoned = true;
            finishHenshin(player, st);
        }
        if (elapsed >= timing.lockTicks()) end(player);
    }

    /** Puts the saved main-hand item back and deletes every generic_henshin_temp stack, once per sequence. */
    public static void restoreMainHand(ServerPlayer player) {
        try {
            // Does nothing once the state has left ACTIVE, so every caller runs it before removal.
            HenshinState st = ACTIVE.get(player.getUUID());
            if (st == null || st.mainHandRestored) return;
            st.mainHandRestored = true;
            // Into the hotbar slot the item came from, whatever slot is selected now.
            if (st.selectedSlot >= 0) player.getInventory().setItem(st.selectedSlot, st.prevMainHand);
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack s = player.getInventory().getItem(i);
                if (!s.isEmpty() && s.has(DataComponents.CUSTOM_DATA)
                        && s.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp")) {
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("FaizHenshin: restoreMainHand failed: {}", t.toString());
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    /** Drops the state only; no packet is sent. */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    /** Rider name contains "faiz", as FaizCombatSkillModule and DecadeKickController test it (Kaixa does not match). */
    private static boolean isFaizBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("faiz");
    }

    private static void finishHenshin(ServerPlayer player, HenshinState st) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isFaizBelt(belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("FaizHenshin: belt removed during henshin, abort");
            end(player);
            return;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }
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

    /** Puts the held item back, ends the sequence and stops the animation for everyone in the dimension. */
    private static void end(ServerPlayer player) {
        restoreMainHand(player);
        if (ACTIVE.remove(player.getUUID()) != null) {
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
