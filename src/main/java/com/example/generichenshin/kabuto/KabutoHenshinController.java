package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.KrcSounds;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.HenshinSequence;
import com.example.generichenshin.service.HenshinService;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Kabuto henshin state machine with animation/lock/sound handling.
 * <p>
 * Timeline:
 * <ul>
 *   <li>T=0: Player triggers henshin, sounds are queued, player is locked (no movement)
 *   <li>T=13: Henshin animation starts
 *   <li>T=13+armorAppearTick: Armor appears
 *   <li>T=13+lockTicks: Main hand restored, animation stopped, unlock
 * </ul>
 */
public final class KabutoHenshinController {
    private KabutoHenshinController() {
    }

    // Lazily resolved KRC Kabuto Zecter item, or EMPTY when it is not registered.
    private static volatile ItemStack HENSHIN_PROP;
    private static volatile boolean HENSHIN_PROP_RESOLVED;

    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            Item item = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("kamenridercraft", "kabuto_zecter"));
            HENSHIN_PROP = item == null || item == Items.AIR
                    ? ItemStack.EMPTY
                    : new ItemStack(item);
        }
        return HENSHIN_PROP;
    }

    /** Put the saved main-hand item back and remove all temporary henshin items. */
    public static void restoreMainHand(ServerPlayer player) {
        try {
            UUID id = player.getUUID();
            // This does nothing once the state has left ACTIVE, so every caller must run it before
            // ACTIVE.remove().
            HenshinState st = ACTIVE.get(id);
            if (st == null || st.mainHandRestored) return;
            // The flag is set before the work, so a failure part-way is never retried and the item
            // is never put back twice.
            st.mainHandRestored = true;
            // Put the saved main-hand item back before cleanup.
            ItemStack back = st.prevMainHand;
            try {
                // The item goes back into the hotbar slot it came from, even if the player has
                // since changed the selected slot, but only in place of the zecter or into an
                // emptied slot: an item the player has put there since stays. On failure it falls
                // back to the current main-hand slot.
                ItemStack there = player.getInventory().getItem(st.selectedSlot);
                if (there.isEmpty() || HenshinSequence.isProp(there)) {
                    player.getInventory().setItem(st.selectedSlot, back);
                    back = ItemStack.EMPTY;
                }
            } catch (Throwable t) {
                player.setItemSlot(EquipmentSlot.MAINHAND, back);
                back = ItemStack.EMPTY;
            }
            // Scan the whole inventory and remove every item carrying our temp tag.
            try {
                // The whole inventory container is scanned, not just the hotbar, so temporary
                // items moved elsewhere are removed too.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack item = player.getInventory().getItem(i);
                    if (item.isEmpty() || !item.has(DataComponents.CUSTOM_DATA)) continue;
                    // This reads a copy of the custom data, so the stack itself is not changed by
                    // the check.
                    CompoundTag tag = item.get(DataComponents.CUSTOM_DATA).copyTag();
                    if (tag.getBoolean("generic_henshin_temp")) {
                        // A zecter the player moved takes the saved item, if it has not gone back.
                        player.getInventory().setItem(i, back);
                        back = ItemStack.EMPTY;
                    }
                }
                // With no zecter left to take its place, the saved item goes into the inventory.
                if (!back.isEmpty() && !player.getInventory().add(back)) player.drop(back, false);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KabutoHenshin: restoreMainHand failed: {}", t.toString());
        }
    }
    /**
     * One entry per player. An entry means a henshin is in progress and the player's movement is
     * locked.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Attempt to start henshin for the player. Returns true if henshin started
     * or is already running.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean initial) {
        if (!KrcCompat.ensureInit()) {
            return false;
        }
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            return false;
        }
        
        String riderName = KrcCompat.getRiderName(belt.getItem());
        // Only Kabuto- or Gatack-named belts start this henshin. The match ignores case and looks
        // for the name anywhere in the rider name.
        if (riderName == null || (!riderName.toLowerCase().contains("kabuto") && !riderName.toLowerCase().contains("gatack"))) {
            return false;
        }
        
        UUID playerId = player.getUUID();
        if (ACTIVE.containsKey(playerId)) {
            // A second trigger while running counts as success but does not restart the henshin or
            // replay the sounds.
            return true;
        }

        // Play henshin voice (KRC henshin sound) + a henshin chime.
        KrcSounds.queueHenshinSounds(player,
                riderName.toLowerCase().contains("gatack") ? "gatack" : "kabuto");
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        
        String serial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        
        // startTick uses the player's own tickCount, so elapsed time is measured against the same
        // counter in tick().
        HenshinState state = new HenshinState(initial, belt, formId, serial, player.tickCount);

        // This is a copy, so later changes to the held stack do not alter what gets restored.
        state.prevMainHand = player.getMainHandItem().copy();
        // Remember the hotbar slot so the item goes back to the slot it came from.
        state.selectedSlot = player.getInventory().selected;
        // The state is published only after the main-hand snapshot is taken, so tick() never sees
        // a state without one.
        ACTIVE.put(player.getUUID(), state);
        
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: {} started henshin, lock {}t, initial={}",
                    player.getName().getString(), HenshinTimingConfig.rider("kabuto").lockTicks(), initial);
        }
        
        return true;
    }

    /**
     * Called every tick to update henshin progress and enforce lock.
     */
    public static void tick(ServerPlayer player) {
        UUID playerId = player.getUUID();
        HenshinState state = ACTIVE.get(playerId);

        if (state == null) {
            return;
        }
        
        if (!player.isAlive()) {
            // Cleanup order: put the item back while the state is still in ACTIVE, drop the state,
            // then stop the animation on clients.
            restoreMainHand(player);
            ACTIVE.remove(playerId);
            stopHenshinAnimation(player);
            return;
        }
        
        int elapsed = player.tickCount - state.startTick;
        
        // Lock player movement during henshin
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        
        // This 13-tick lead gives the queued henshin sounds time to start before the animation.
        int henshinStart = 13;
        
        // === Phase 1: Play henshin animation ===
        if (!state.animationStarted && elapsed >= henshinStart) {
            state.animationStarted = true;
            playHenshinAnimation(player, HenshinTimingConfig.rider("kabuto").animationId());
        }
        
        // === Phase 2: Summon armor ===
        if (!state.armorSummoned && elapsed >= henshinStart + HenshinTimingConfig.rider("kabuto").armorAppearTick()) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // === Phase 3: End of henshin and unlock ===
        if (elapsed >= henshinStart + HenshinTimingConfig.rider("kabuto").lockTicks()) {
            restoreMainHand(player);
            ACTIVE.remove(playerId);
            stopHenshinAnimation(player);
        }
    }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // Re-check belt presence
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // If the belt is gone, or swapped for another rider's, everything is cleaned up here. The
        // phase 3 checks that follow in tick() then find no state and do nothing.
        String rider = KrcCompat.getRiderName(belt.getItem());
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem()) || rider == null
                || !rider.toLowerCase().contains("kabuto") && !rider.toLowerCase().contains("gatack")) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: belt removed or changed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        // Henshin burst particles.
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }
        // On an armor error the message is shown and the rest of the henshin is skipped.
        if (state.isInitial) {
            Component error = ArmorService.summonArmor(player, belt.getItem());
            if (error != null) {
                player.sendSystemMessage(error);
                // An armor error skips the weapon and the transform line. The lock and animation
                // still run until phase 3.
                return;
            } else {
                KrcCompat.markBeltUsed(belt);
            }
        } else {
            Component error = ArmorService.equipFromInventory(player, belt.getItem());
            if (error != null) {
                player.sendSystemMessage(error);
                return;
            }
        }

        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
        
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: {} finished, armor summoned",
                    player.getName().getString());
        }
    }

    public static boolean isActive(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    /**
     * Returns null when no henshin is active or the rider name lookup failed.
     */
    public static String riderNameFor(UUID playerId) {
        HenshinState st = ACTIVE.get(playerId);
        return st != null ? st.riderName : null;
    }

    /**
     * This only drops the state. It does not put the main-hand item back or stop the animation.
     */
    public static void clear(UUID playerId) {
        ACTIVE.remove(playerId);
    }

    /**
     * Order of choice: last form for this belt serial, then the shared last form mapped to this
     * rider, then the belt's first base form, else "".
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String stored = HenshinConfig.lastForm(player.getUUID(), serial);
        if (stored == null || stored.isEmpty()) {
            String shared = HenshinConfig.lastFormShared(player.getUUID());
            if (shared != null && !shared.isEmpty()) {
                stored = HenshinService
                        .mapHyperFormToRider(KrcCompat.getRiderName(belt.getItem()), shared);
            }
        }
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        List<String> formIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return formIds.isEmpty() ? "" : formIds.get(0);
    }

    /**
     * Broadcast the henshin animation of the given player to the dimension.
     */
    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        if (player.level() instanceof ServerLevel serverLevel) {
            // Every player in the dimension receives this, including the henshin player.
            PacketDistributor.sendToPlayersInDimension(
                    serverLevel,
                    new PlayerAnimationPacket(player.getId(), animationId)
            );
        }
    }

    /**
     * Broadcast to clients that the henshin animation is over.
     */
    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(
                    serverLevel,
                    new StopPlayerAnimationPacket(player.getId())
            );
        }
    }

    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        final String riderName;
        boolean armorSummoned;
        boolean soundPlayed;
        boolean animationStarted;
        /** Original main-hand item, put back into its hotbar slot when henshin ends. */
        ItemStack prevMainHand = ItemStack.EMPTY;
        /** Hotbar slot the original main-hand item came from. */
        int selectedSlot;
        boolean mainHandRestored;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
            this.soundPlayed = false;
            this.animationStarted = false;
            // This stays null if the rider name lookup throws.
            String name = null;
            try {
                name = KrcCompat.getRiderName(belt.getItem());
            } catch (Throwable ignored) {
            }
            this.riderName = name;
        }
    }
}
