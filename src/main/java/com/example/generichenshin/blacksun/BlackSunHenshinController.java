package com.example.generichenshin.blacksun;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.ArmorStorageService;
import com.example.generichenshin.service.WeaponService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Henshin controller for the Century King Sun/Moon drivers.
 *
 * <p>Plays the henshin sound and animation, spawns body particles between
 * {@link #PARTICLE_START_TICK} and {@link #ARMOR_APPEAR_TICK}, equips the
 * armor at {@link #ARMOR_APPEAR_TICK} and ends the sequence at
 * {@link #LOCK_TICKS}.
 */
public final class BlackSunHenshinController {

    /**
     * Belts are matched by their full registry id string.
     */
    private static final String BELT_CENTURY_KING_SUN_DRIVER = "kamenridercraft:century_king_sun_driver";
    private static final String BELT_CENTURY_KING_MOON_DRIVER = "kamenridercraft:century_king_moon_driver";

    /** Player animation id broadcast to clients when the henshin starts. */
    private static final String ANIMATION_ID = "black_henshin_black";

    /** Sound path in the generic_henshin namespace played when the henshin starts. */
    private static final String HENSHIN_SOUND_ID = "black_sun_henshin";

    /** Tick into the sequence when the body particles start. */
    private static final int PARTICLE_START_TICK = 55;

    /** Tick into the sequence when the armor materialises and the henshin is "complete". */
    private static final int ARMOR_APPEAR_TICK = 75;

    /** Tick into the sequence when the henshin state ends and the animation is stopped. */
    private static final int LOCK_TICKS = 80;

    /** Number of smoke particles of each kind sent per server tick during the particle phase. */
    private static final int PARTICLE_WHITE_SMOKE = 6;
    private static final int PARTICLE_GREEN_SMOKE = 10;

    /** Active henshin sequences keyed by player UUID. */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private BlackSunHenshinController() {}

    /**
     * Starts the henshin sequence if the player wears a Black Sun belt in the
     * FEET slot: plays the henshin sound, fires the henshin animation, and
     * queues the deferred armor spawn at {@link #ARMOR_APPEAR_TICK}.
     *
     * @param isInitial true for the belt's first transform (armor is summoned),
     *                  false for later transforms (stored/inventory armor is used).
     * @return true if a sequence was started or is already running;
     *         false if KRC is unavailable or no Black Sun belt is worn.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        // Without KRC there is no belt to check, so no sequence starts.
        if (!KrcCompat.ensureInit()) return false;

        // The belt lives in the FEET slot.
        ItemStack belt = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET);
        if (belt.isEmpty() || !isBlackSunBelt(belt.getItem())) return false;

        // A repeat call during a running sequence neither restarts it nor replaces the isInitial
        // flag of the first call.
        if (ACTIVE.containsKey(player.getUUID())) {
            return true; // mid-sequence already
        }

        playHenshinSound(player);
        playHenshinAnimation(player);
        // The start tick is taken from the player's own tickCount, and every phase in tick is
        // measured against it.
        ACTIVE.put(player.getUUID(), new HenshinState(isInitial, player.tickCount));
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("BlackSunHenshin: {} started, belt={}, anim {} ({}t)",
                player.getName().getString(),
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(belt.getItem()),
                ANIMATION_ID, ARMOR_APPEAR_TICK);
        }
        return true;
    }

    /**
     * Check if the given item is one of the Black Sun belts.
     */
    private static boolean isBlackSunBelt(net.minecraft.world.item.Item item) {
        net.minecraft.resources.ResourceLocation id =
            net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        // An unregistered item has no id and cannot be a Black Sun belt.
        if (id == null) return false;
        String s = id.toString();
        return BELT_CENTURY_KING_SUN_DRIVER.equals(s)
            || BELT_CENTURY_KING_MOON_DRIVER.equals(s);
    }

    private static void playHenshinSound(ServerPlayer player) {
        player.level().playSound(null,
            player.getX(), player.getY(), player.getZ(),
            net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("generic_henshin", HENSHIN_SOUND_ID)),
            net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Advances the player's henshin sequence; call once per server tick. */
    public static void tick(ServerPlayer player) {
        java.util.UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;

        // A dead player loses the sequence without any armor being applied.
        if (!player.isAlive()) {
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        // Elapsed ticks since tryHenshin. For a start at tickCount 1000, particles run on ticks
        // 1055 to 1074, armor appears at 1075, and the sequence ends at 1080.
        int elapsed = player.tickCount - state.startTick;

        // Particle burst during [PARTICLE_START_TICK, ARMOR_APPEAR_TICK).
        if (elapsed >= PARTICLE_START_TICK && elapsed < ARMOR_APPEAR_TICK) {
            spawnBodyParticles(player);
        }

        // Armor materialises at the planned tick.
        if (!state.armorSummoned && elapsed >= ARMOR_APPEAR_TICK) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // Sequence over: drop the state and stop the animation.
        if (elapsed >= LOCK_TICKS) {
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    /** True if the player is currently in a henshin sequence. */
    public static boolean isActive(java.util.UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    /**
     * Drops the player's henshin state without sending any animation packet.
     */
    public static void clear(java.util.UUID uuid) {
        // Callers that need the client animation stopped must send that themselves.
        ACTIVE.remove(uuid);
    }

    /** Runs the {@value #ARMOR_APPEAR_TICK}-tick payload — summon, store, or quick-equip the rider armor. */
    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // Re-check the belt in the FEET slot (mirror of tryHenshin).
        ItemStack belt = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET);
        // The belt may be taken off between start and the armor tick. In that case nothing is
        // equipped and the sequence ends at once.
        if (belt.isEmpty() || !isBlackSunBelt(belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("BlackSunHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }
        net.minecraft.network.chat.Component result;
        GenericHenshinMod.LOGGER.info("[GH] BlackSun finishHenshin: isInitial={}", state.isInitial);
        if (state.isInitial) {
        result = ArmorService.summonArmor(player, belt.getItem());
            GenericHenshinMod.LOGGER.info("[GH] BlackSun first-henshin: summonArmor result={}",
                result == null ? "OK" : result.getString());
        } else {
            // Wearing full armor → store it
            String beltSerial = KrcCompat.ensureBeltSerial(belt);
            boolean wearingFullArmor = ArmorService.isWearingFullArmor(player, belt.getItem());
            if (wearingFullArmor) {
                result = ArmorStorageService.storeWornArmor(player, belt.getItem());
                GenericHenshinMod.LOGGER.info("[GH] BlackSun finish: wearing-full -> store, result={}",
                    result == null ? "OK" : result.getString());
                // The weapon is captured under the belt serial and current form as part of storing
                // the armor. This path returns before the success tail, so no weapon is given.
                WeaponService.captureWeapon(player, beltSerial, currentFormId(player, belt));
                // Armor stored; end the sequence here
                ACTIVE.remove(player.getUUID());
                stopHenshinAnimation(player);
                return;
            }

            // Armor in storage → summon it
                boolean hasStored = ArmorStorageService.hasStoredArmor(player, beltSerial);
                // If the stored summon fails, inventory quick-equip is tried next. If that also
                // fails, the missing_full_armor message replaces the earlier one.
                if (hasStored) {
                result = ArmorStorageService.summonStoredArmor(player, belt.getItem());
                GenericHenshinMod.LOGGER.info("[GH] BlackSun finish: no-armor+stored -> summon, result={}",
                    result == null ? "OK" : result.getString());
                // Summon failed: fall back to quick-equip from inventory
                if (result != null) {
                    result = ArmorService.equipFromInventory(player, belt.getItem());
                    if (result != null) result = net.minecraft.network.chat.Component.translatable("message.generic_henshin.missing_full_armor");
                }
            } else {
                // No stored armor → quick-equip from inventory
                result = ArmorService.equipFromInventory(player, belt.getItem());
                GenericHenshinMod.LOGGER.info("[GH] BlackSun finish: no-armor+no-stored -> quick-equip, result={}",
                    result == null ? "OK" : result.getString());
                if (result != null) result = net.minecraft.network.chat.Component.translatable("message.generic_henshin.missing_full_armor");
            }
        }

        // A non-null result is a failure message, shown in the action bar. It skips marking the
        // belt and giving the weapon. The state stays in ACTIVE until LOCK_TICKS, so the animation
        // still plays out.
        if (result != null) {
            player.displayClientMessage(result, true);
            return;
        }

        // Only the first transform marks the belt as used; later transforms leave it unchanged.
        if (state.isInitial) {
            KrcCompat.markBeltUsed(belt);
        }
        WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(belt),
            currentFormId(player, belt));
        com.example.generichenshin.service.PenaltyService.maybePlayTransformLine(player);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("BlackSunHenshin: {} finished, armor summoned",
                player.getName().getString());
        }
    }

    /**
     * Returns the last form chosen by this player for this belt serial. Otherwise it returns the
     * belt's first base form, or "" when the belt has none.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String lastForm = com.example.generichenshin.config.HenshinConfig.lastForm(
            player.getUUID(), beltSerial);
        if (lastForm != null && !lastForm.isEmpty()) return lastForm;

        java.util.List<String> formIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return formIds.isEmpty() ? "" : formIds.get(0);
    }

    private static void spawnBodyParticles(ServerPlayer player) {
        // Outside a ServerLevel no particles are sent. The same check in the animation methods
        // means no packet goes out.
        if (!(player.level() instanceof ServerLevel level)) return;
        double cx = player.getX();
        double cy = player.getY();
        double cz = player.getZ();
        // White and green smoke puffs around the player body.
        for (int i = 0; i < PARTICLE_WHITE_SMOKE; i++) {
            // Spread of ±0.5 blocks horizontally and 0.1 to 1.8 blocks above the feet, which
            // roughly covers the body.
            double ox = cx + (Math.random() - 0.5) * 1.0;
            double oy = cy + 0.1 + Math.random() * 1.7;
            double oz = cz + (Math.random() - 0.5) * 1.0;
            level.sendParticles(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                ox, oy, oz, 1, 0.0, 0.05, 0.0, 0.04);
        }
        for (int i = 0; i < PARTICLE_GREEN_SMOKE; i++) {
            double ox = cx + (Math.random() - 0.5) * 1.0;
            double oy = cy + 0.1 + Math.random() * 1.7;
            double oz = cz + (Math.random() - 0.5) * 1.0;
            level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                ox, oy, oz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void playHenshinAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level,
            new PlayerAnimationPacket(player.getId(), ANIMATION_ID));
    }

    /** Tell all players in the dimension to stop the henshin animation. */
    private static void stopHenshinAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level,
            new StopPlayerAnimationPacket(player.getId()));
    }

    /**
     * Per-player sequence data. Only armorSummoned changes after creation.
     */
    private static final class HenshinState {
        final int startTick;
        final boolean isInitial;
        boolean armorSummoned;
        HenshinState(boolean isInitial, int startTick) {
            this.isInitial = isInitial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
