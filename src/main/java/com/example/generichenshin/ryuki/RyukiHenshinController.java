package com.example.generichenshin.ryuki;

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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ryuki henshin: the "ryuki" timing animation at start, the armor at armorAppearTick, the end of
 * the lock and the animation at lockTicks. Timing from {@code HenshinTimingConfig.rider("ryuki")}.
 * No prop is swapped in (HenshinService calls no restoreMainHand for Ryuki).
 */
public final class RyukiHenshinController {

    /** Player UUID → running sequence. While an entry exists HenshinService summons no armor. */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private RyukiHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isRyukiBelt(belt.getItem())) return false;
        // A repeat press during the sequence is swallowed without restarting it.
        if (ACTIVE.containsKey(player.getUUID())) return true;
        broadcast(player, new PlayerAnimationPacket(player.getId(), HenshinTimingConfig.rider("ryuki").animationId()));
        ACTIVE.put(player.getUUID(), new HenshinState(isInitial, KrcCompat.ensureBeltSerial(belt),
                currentFormId(player, belt), player.tickCount));
        GenericHenshinMod.LOGGER.debug("RyukiHenshin: {} started, initial={}", player.getName().getString(), isInitial);
        return true;
    }

    /** HenshinService calls this every second tick, so the phases compare elapsed ticks with >=. */
    public static void tick(ServerPlayer player) {
        HenshinState st = ACTIVE.get(player.getUUID());
        if (st == null) return;
        if (!player.isAlive()) { end(player); return; }
        int elapsed = player.tickCount - st.startTick;
        HenshinTimingConfig.RiderTiming timing = HenshinTimingConfig.rider("ryuki");
        if (!st.armorSummoned && elapsed >= timing.armorAppearTick()) {
            // Set first, so a failed summon is not retried.
            st.armorSummoned = true;
            finishHenshin(player, st);
        }
        if (elapsed >= timing.lockTicks()) end(player);
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    /** Drops the state only; no packet is sent. */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    /** Rider name contains "ryuki", as RyukiSkillService and RyukiCardSummonService test it (Ryuga does not match). */
    private static boolean isRyukiBelt(Item item) {
        String rider = KrcCompat.isBelt(item) ? KrcCompat.getRiderName(item) : null;
        return rider != null && rider.toLowerCase().contains("ryuki");
    }

    private static void finishHenshin(ServerPlayer player, HenshinState st) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isRyukiBelt(belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("RyukiHenshin: belt removed during henshin, abort");
            end(player);
            return;
        }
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

    /** Ends the sequence and stops the animation for everyone in the dimension. */
    private static void end(ServerPlayer player) {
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

        HenshinState(boolean isInitial, String serial, String formId, int startTick) {
            this.isInitial = isInitial;
            this.serial = serial;
            this.formId = formId;
            this.startTick = startTick;
        }
    }
}
