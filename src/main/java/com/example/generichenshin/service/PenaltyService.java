/*
 * Runs a penalty when a transformed, non-creative-immune player is brought to zero health or below
 * by a living non-player attacker, restoring health and adding explosion, knockback, buffs,
 * slowness and an optional action-bar line. Two UUID-keyed maps hold wall-clock deadlines: a
 * penalty cooldown that blocks repeat triggers, and an equip lock that the per-tick handler
 * enforces. On a first defeat reported by the Kuuga or Amazon branch, the player stays transformed
 * and the belt's armor is forced back onto the body until the lock expires; otherwise the armor is
 * stripped at once. Death clears both maps and both branch locks. Transform lines are shown once
 * and then re-sent from the server tick through a per-player pending entry.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.amazon.AmazonPenaltyBranch;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.kuuga.KuugaPenaltyBranch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds only static state and static event handlers, so all players share the maps below, each
 * keyed by player UUID.
 */
public final class PenaltyService {

    /**
     * Maps a player to the System.currentTimeMillis() value at which their penalty cooldown ends;
     * an entry stays after it expires until it is overwritten or cleared on death.
     */
    private static final Map<UUID, Long> PENALTY_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Maps a player to the millisecond deadline of their equip lock, read by isEquipLocked and so
     * by onPlayerTick on every tick.
     */
    private static final Map<UUID, Long> PENALTY_EQUIP_LOCK_UNTIL = new ConcurrentHashMap<>();

    /**
     * Built once at class load; keys are the values riderKey returns, and "generic" is the
     * fallback key in every lookup.
     */
    private static final Map<String, List<String>> RIDER_LINES = buildRiderLines();
    private static final Map<String, List<String>> RIDER_EXTRA_LINES = buildRiderExtraLines();
    private static final Map<String, List<String>> RIDER_TRANSFORM_LINES = buildRiderTransformLines();

    /**
     * Holds at most one line per player, so a new showLine call replaces any line still being
     * repeated.
     */
    private static final Map<UUID, PendingLine> PENDING_LINES = new ConcurrentHashMap<>();

    private PenaltyService() {
    }

    /**
     * Runs after damage has been applied, so the health check below sees the post-hit value.
     */
    @SubscribeEvent
    public static void onPlayerHurt(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;

        if (!HenshinConfig.isPenaltyEnabled()) return;

        if (HenshinConfig.isCreativeImmune() && player.isCreative()) return;

        if (!KrcCompat.isTransformed(player)) return;

        // While the cooldown is active, lethal hits are left entirely to normal handling.
        if (isInCooldown(player)) return;

        // The source's causing entity must be living and not a player, so damage with no causing
        // entity (falls, fire) or from other players never triggers the penalty.
        boolean isMobAttack = event.getSource().getEntity() instanceof LivingEntity
                && !(event.getSource().getEntity() instanceof Player);
        if (!isMobAttack) return;

        // Only a hit that leaves health at zero or below triggers; any non-lethal hit falls
        // through and does nothing here.
        if (player.getHealth() <= 0) {
            triggerPenalty(player);
        }
    }

    /**
     * Does nothing unless an equip lock is active; while one is, it either forces the belt's armor
     * back on or strips it, depending on whether a branch lock is running.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isEquipLocked(player)) return;

        // While an origin/growing lock is active the armor is forced back onto the body
        if (AmazonPenaltyBranch.isInOriginLock(player) || KuugaPenaltyBranch.isInGrowingLock(player)) {
            // The belt must still be in the feet slot; without one, the pieces cannot be looked up
            // and nothing is forced.
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (!belt.isEmpty() && KrcCompat.isBelt(belt.getItem())) {
                lockArmorOnBody(player, belt.getItem());
            }
            // Returning here keeps the stripping logic below from undoing the forced armor during
            // the same tick.
            return;
        }

        // Outside a branch lock, wearing the belt's armor during an equip lock is undone every
        // tick.
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return;

        Item helmet = KrcCompat.getBeltHelmet(belt.getItem());
        Item chest = KrcCompat.getBeltChestplate(belt.getItem());
        Item legs = KrcCompat.getBeltLeggings(belt.getItem());

        // True if any one slot holds the piece this belt expects; a null piece for a slot is
        // ignored. Wearing only the helmet is enough.
        boolean hasArmor = (helmet != null && player.getItemBySlot(EquipmentSlot.HEAD).getItem() == helmet)
                || (chest != null && player.getItemBySlot(EquipmentSlot.CHEST).getItem() == chest)
                || (legs != null && player.getItemBySlot(EquipmentSlot.LEGS).getItem() == legs);
        if (hasArmor) {
            // A complete set is stored as a unit; a partial set is moved piece by piece into the
            // inventory. For example, helmet alone goes to the inventory.
            if (ArmorService.isWearingFullArmor(player, belt.getItem())) {
                ArmorStorageService.storeWornArmor(player, belt.getItem());
            } else {
                ArmorService.unequipArmorToInventory(player, belt.getItem());
            }
        }
    }

    /**
     * Clears all penalty state for the player so the next life starts with no cooldown, no equip
     * lock and no branch lock; pending lines are kept and only dropped on logout or expiry.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;

        if (KrcCompat.isTransformed(player)) {
            // Armor is taken off through the same path as a normal forced unhenshin, with the flag
            // set to false.
            forceUnhenshin(player, false);
        }

        PENALTY_COOLDOWN_UNTIL.remove(player.getUUID());
        PENALTY_EQUIP_LOCK_UNTIL.remove(player.getUUID());
        AmazonPenaltyBranch.clearLock(player);
        KuugaPenaltyBranch.clearLock(player);
    }

    /**
     * Order matters: the cooldown is recorded before the branches run, so a second lethal hit in
     * the same cooldown window is ignored by onPlayerHurt.
     */
    private static void triggerPenalty(ServerPlayer player) {
        // The cast to long before multiplying keeps the product in long arithmetic; 30 seconds
        // gives 30000 ms.
        long cooldownMs = (long) HenshinConfig.getPenaltyCooldownSeconds() * 1000;
        PENALTY_COOLDOWN_UNTIL.put(player.getUUID(), System.currentTimeMillis() + cooldownMs);

        // A first defeat keeps the player transformed and locks the armor instead of removing it
        boolean growingTriggered = KuugaPenaltyBranch.handleFirstDefeat(player)
                || AmazonPenaltyBranch.handleFirstDefeat(player);

        // The || short-circuits, so when the Kuuga branch reports a first defeat the Amazon
        // branch's handleFirstDefeat is not called. In this case the equip lock lasts exactly as
        // long as the cooldown, and the player keeps the transformation.
        if (growingTriggered) {
            PENALTY_EQUIP_LOCK_UNTIL.put(player.getUUID(), System.currentTimeMillis() + cooldownMs);
            AmazonPenaltyBranch.applyOriginLock(player, cooldownMs);
            KuugaPenaltyBranch.applyGrowingLock(player, cooldownMs);
            // The effect is looked up by id at trigger time; if it is not registered, ifPresent
            // skips it with no error.
            var cooldownEffect = BuiltInRegistries.MOB_EFFECT.getHolder(
                    ResourceKey.create(
                            Registries.MOB_EFFECT,
                            ResourceLocation.fromNamespaceAndPath(
                                    "generic_henshin",
                                    "penalty_cooldown")));
            // Duration converts seconds to ticks at 20 per second, so 30 seconds gives 600 ticks;
            // amplifier 0, not ambient, particles and icon shown.
            cooldownEffect.ifPresent(e -> player.addEffect(new MobEffectInstance(e,
                    HenshinConfig.getPenaltyCooldownSeconds() * 20, 0, false, true, true)));
        } else {
            // The ordinary path uses the separate equip-lock length, which can differ from the
            // cooldown, and the shown effect matches that length rather than the cooldown.
            PENALTY_EQUIP_LOCK_UNTIL.put(player.getUUID(), System.currentTimeMillis() + (long) HenshinConfig.getPenaltyEquipLockSeconds() * 1000);
            var cooldownEffect = BuiltInRegistries.MOB_EFFECT.getHolder(
                    ResourceKey.create(
                            Registries.MOB_EFFECT,
                            ResourceLocation.fromNamespaceAndPath(
                                    "generic_henshin",
                                    "penalty_cooldown")));
            cooldownEffect.ifPresent(e -> player.addEffect(new MobEffectInstance(e,
                    HenshinConfig.getPenaltyEquipLockSeconds() * 20, 0, false, true, true)));
            forceUnhenshin(player);
        }

        // Sets health to the configured value after the lethal hit.
        player.setHealth(HenshinConfig.getPenaltyResetHealth());

        int explosionPower = HenshinConfig.getExplosionPower();
        // A power of 0 or less skips the blast; ExplosionInteraction.NONE leaves blocks intact,
        // and the player is passed as the source entity.
        if (explosionPower > 0) {
            player.level().explode(player,
                    player.getX(), player.getY() + 0.5, player.getZ(),
                    explosionPower, false, Level.ExplosionInteraction.NONE);
        }

        // The sound plays even when the explosion is skipped; pitch falls between 1.0 and 1.2.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0F, 1.0F + player.getRandom().nextFloat() * 0.2F);

        int knockback = HenshinConfig.getKnockbackStrength();
        if (knockback > 0) {
            // Pushes the player opposite the look direction and adds 1.0 upward; with strength 2
            // while looking straight along +X, the velocity becomes (-2, 1, 0). Setting hurtMarked
            // makes the server send the new velocity to the client.
            player.setDeltaMovement(player.getLookAngle().reverse().scale(knockback).add(0, 1.0, 0));
            player.hurtMarked = true;
        }

        // Each effect lasts 100 ticks (5 seconds); Resistance amplifier 4 is level V, Absorption
        // amplifier 1 is level II.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100, 0));

        if (player.level() instanceof ServerLevel serverLevel) {
            // Ten large-smoke particles one block above the feet, spread 0.5 on each axis, speed
            // 0.1.
            serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    10, 0.5, 0.5, 0.5, 0.1);
        }

        int cooldownTicks = HenshinConfig.getPenaltyCooldownSeconds() * 20;
        // Slowness spans the cooldown with particles hidden and the icon shown; a cooldown of 0
        // adds none.
        if (cooldownTicks > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, cooldownTicks, 0, false, false, true));
        }

        // nextInt(100) gives 0 to 99, so a chance of 25 shows a line on 25 of 100 rolls, 0 never,
        // 100 or more always. The line goes to the action bar once and is not repeated, since
        // showLine is not used.
        if (HenshinConfig.isPenaltyLinesEnabled()
                && player.getRandom().nextInt(100) < HenshinConfig.getPenaltyLineChance()) {
            String line = randomLine(player);
            if (line != null) {
                player.displayClientMessage(Component.literal(line), true);
            }
        }
    }

    /**
     * Shorthand that passes true for the flag.
     */
    private static void forceUnhenshin(ServerPlayer player) {
        forceUnhenshin(player, true);
    }

    /**
     * Acts only when the feet slot holds a belt. The serial and form id are read before the armor
     * is removed, and a null serial skips both the summoned-out reset and the weapon capture.
     */
    private static void forceUnhenshin(ServerPlayer player, boolean keepWeaponInMainHand) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return;

        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String currentFormId = currentFormId(player, belt);
        if (beltSerial != null) {
            ArmorStorageService.clearSummonedOut(player, beltSerial);
        }
        // Same rule as the tick handler: a full set is stored, anything less goes to the inventory
        // piece by piece.
        if (ArmorService.isWearingFullArmor(player, belt.getItem())) {
            ArmorStorageService.storeWornArmor(player, belt.getItem());
        } else {
            ArmorService.unequipArmorToInventory(player, belt.getItem());
        }
        // Weapon capture needs both a serial and a form id; a belt with no recorded form and no
        // base forms captures nothing.
        if (beltSerial != null && currentFormId != null) {
            WeaponService.captureWeapon(player, beltSerial, currentFormId);
        }
    }

    /**
     * Prefers the last form recorded for this player and belt serial, then the first base form,
     * else null. With no record and base forms [a, b], the result is a.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String lastForm = beltSerial == null ? null : HenshinConfig.lastForm(player.getUUID(), beltSerial);
        if (lastForm != null) return lastForm;
        List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return baseForms.isEmpty() ? null : baseForms.get(0);
    }

    /**
     * Each slot is tried through a non-short-circuit |=, so all three run even after one changes;
     * the inventory is synced only if at least one piece was moved onto the body.
     */
    private static void lockArmorOnBody(ServerPlayer player, Item belt) {
        boolean changed = false;

        Item helmet = KrcCompat.getBeltHelmet(belt);
        Item chest = KrcCompat.getBeltChestplate(belt);
        Item legs = KrcCompat.getBeltLeggings(belt);

        changed |= lockSlot(player, EquipmentSlot.HEAD, helmet);
        changed |= lockSlot(player, EquipmentSlot.CHEST, chest);
        changed |= lockSlot(player, EquipmentSlot.LEGS, legs);

        if (changed) {
            // Marks the inventory dirty and pushes the open menu's slots to the client so the
            // forced equipment shows at once.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Returns true only when the required piece was moved from the inventory into the slot; a null
     * piece or an already-correct slot returns false with no change.
     */
    private static boolean lockSlot(ServerPlayer player, EquipmentSlot slot, Item requiredItem) {
        if (requiredItem == null) return false;

        ItemStack current = player.getItemBySlot(slot);
        if (current.getItem() == requiredItem) return false;

        // Whatever else occupies the slot is moved into the inventory first, or dropped when the
        // inventory is full.
        if (!current.isEmpty()) {
            if (!player.getInventory().add(current)) player.drop(current, false);
            // The slot is emptied whether the old item went to the inventory or was dropped.
            player.setItemSlot(slot, ItemStack.EMPTY);
        }

        // Takes the first matching stack in the inventory and splits off one item: a copy set to
        // count 1 goes on the body and the source shrinks by one, so a stack of 2 leaves 1.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == requiredItem) {
                ItemStack armor = stack.copy();
                armor.setCount(1);
                player.setItemSlot(slot, armor);
                stack.shrink(1);
                return true;
            }
        }

        // Reached when no matching piece is in the inventory, so the slot stays empty.
        return false;
    }

    /**
     * Active only while the stored deadline is strictly in the future; no entry means no cooldown.
     */
    private static boolean isInCooldown(ServerPlayer player) {
        Long until = PENALTY_COOLDOWN_UNTIL.get(player.getUUID());
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Same deadline test as the cooldown but on the equip-lock map; the lock ends on the first
     * check after the deadline passes.
     */
    public static boolean isEquipLocked(ServerPlayer player) {
        Long until = PENALTY_EQUIP_LOCK_UNTIL.get(player.getUUID());
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Merges the base and extra lists for the player's rider key, falling back to "generic" in
     * each map, and picks uniformly. A "kuuga" belt gives 4 + 4 = 8 lines, each with a 1 in 8
     * chance; the generic pool holds 6 + 4 = 10.
     */
    private static String randomLine(ServerPlayer player) {
        String riderKey = riderKey(player);
        List<String> base = RIDER_LINES.getOrDefault(riderKey, RIDER_LINES.get("generic"));
        List<String> extra = RIDER_EXTRA_LINES.getOrDefault(riderKey, RIDER_EXTRA_LINES.get("generic"));
        List<String> lines = new ArrayList<>(base);
        lines.addAll(extra);
        // Every key riderKey returns is present in both maps with non-empty lists, so this only
        // guards against a changed table.
        if (lines.isEmpty()) return null;
        return lines.get(player.getRandom().nextInt(lines.size()));
    }

    /**
     * Gated by the config switch and a percentage roll; unlike penalty lines, a chosen transform
     * line goes through showLine and is repeated.
     */
    public static void maybePlayTransformLine(ServerPlayer player) {
        if (!HenshinConfig.isTransformLinesEnabled()) return;
        // Rolls 0 to 99 and returns when the roll is at or above the chance, so a chance of 40
        // passes on 40 rolls out of 100.
        if (player.getRandom().nextInt(100) >= HenshinConfig.getTransformLineChance()) return;
        String riderKey = riderKey(player);
        List<String> lines = RIDER_TRANSFORM_LINES.getOrDefault(riderKey, RIDER_TRANSFORM_LINES.get("generic"));
        if (lines == null || lines.isEmpty()) return;
        String line = lines.get(player.getRandom().nextInt(lines.size()));
        showLine(player, line);
    }

    /**
     * Uses the configured redelay as the repeat interval.
     */
    private static void showLine(ServerPlayer player, String line) {
        showLine(player, line, HenshinConfig.getLineDisplayRedelayTicks());
    }

    /**
     * The total budget is the interval plus 60 ticks; an interval of 20 gives 80.
     */
    private static void showLine(ServerPlayer player, String line, int redelayTicks) {
        showLine(player, line, redelayTicks, redelayTicks + 60);
    }

    /**
     * Shows the line at once and records a pending entry whose first countdown equals the
     * interval.
     */
    private static void showLine(ServerPlayer player, String line, int redelayTicks, int totalTicks) {
        player.displayClientMessage(Component.literal(line), true);
        PENDING_LINES.put(player.getUUID(), new PendingLine(line, redelayTicks, redelayTicks, totalTicks));
    }

    /**
     * Each server tick counts every pending line down by one and re-sends it when the countdown
     * reaches zero. With interval 20 and budget 80, the line is re-sent at ticks 20, 40, 60 and
     * 80, and the entry is removed at 80 when the budget reaches 0.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING_LINES.isEmpty()) return;
        // removeIf on the concurrent map's entry set mutates entries in place and drops those
        // whose function returns true.
        PENDING_LINES.entrySet().removeIf(entry -> {
            PendingLine pending = entry.getValue();
            pending.ticks--;
            if (pending.ticks <= 0) {
                // A player not found by UUID skips the display, but the countdown and budget still
                // advance.
                ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    player.displayClientMessage(Component.literal(pending.line), true);
                }
                // The budget drops by one interval per re-send; the entry is removed once it
                // reaches zero or below, otherwise the countdown restarts.
                pending.remainingTicks -= pending.interval;
                if (pending.remainingTicks <= 0) return true;
                pending.ticks = pending.interval;
            }
            return false;
        });
    }

    /**
     * Drops any pending line on logout so it is not re-sent or kept for a player who is gone.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING_LINES.remove(player.getUUID());
        }
    }

    /**
     * Mutable countdown record: interval is fixed, ticks counts down to the next re-send, and
     * remainingTicks is the budget reduced by one interval per re-send.
     */
    private static final class PendingLine {
        final String line;
        final int interval;
        int ticks;
        int remainingTicks;

        PendingLine(String line, int interval, int ticks, int remainingTicks) {
            this.line = line;
            this.interval = interval;
            this.ticks = ticks;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * Matches lowercase substrings of the belt's rider name in this fixed order, and the first
     * match wins, so a name containing both "kuuga" and "decade" yields "kuuga". No belt, a
     * non-belt item or a null name gives "generic".
     */
    private static String riderKey(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return "generic";
        String rider = KrcCompat.getRiderName(belt.getItem());
        if (rider == null) return "generic";
        String lower = rider.toLowerCase();
        if (lower.contains("kabuto")) return "kabuto";
        if (lower.contains("kuuga")) return "kuuga";
        if (lower.contains("agito")) return "agito";
        if (lower.contains("faiz")) return "faiz";
        if (lower.contains("decade")) return "decade";
        // Any name containing "den" that did not match an earlier check returns "deno".
        if (lower.contains("den")) return "deno";
        if (lower.contains("ryuki")) return "ryuki";
        if (lower.contains("blade")) return "blade";
        if (lower.contains("hibiki")) return "hibiki";
        if (lower.contains("kiva")) return "kiva";
        // The "w" key needs "double", "_w_" anywhere, or "w_" at the start, so a single "w" inside
        // a word does not match.
        if (lower.contains("double") || lower.contains("_w_") || lower.startsWith("w_")) return "w";
        if (lower.contains("ooo") || lower.contains("o_oo")) return "ooo";
        if (lower.contains("fourze")) return "fourze";
        if (lower.contains("wizard")) return "wizard";
        if (lower.contains("gaim")) return "gaim";
        if (lower.contains("drive")) return "drive";
        if (lower.contains("ex_aid") || lower.contains("exaid")) return "exaid";
        if (lower.contains("build")) return "build";
        if (lower.contains("zi_o") || lower.contains("zio")) return "zio";
        if (lower.contains("zero_one") || lower.contains("zeroone")) return "zero_one";
        if (lower.contains("saber")) return "saber";
        if (lower.contains("revice")) return "revice";
        if (lower.contains("geats")) return "geats";
        if (lower.contains("gotchard")) return "gotchard";
        if (lower.contains("gavv")) return "gavv";
        return "generic";
    }

    /**
     * Penalty lines for each rider key, 26 keys including "generic"; the lists are immutable and
     * the map is only read after class load.
     */
    private static Map<String, List<String>> buildRiderLines() {
        Map<String, List<String>> m = new ConcurrentHashMap<>();
        m.put("generic", List.of(
                "可恶……变身撑不住了……！",
                "不行……这身力量到极限了吗……！",
                "怎么会……被打破了吗……！",
                "还不能……在这里倒下……！",
                "呜……铠甲在崩溃……！",
                "这就是……吃瘪的感觉吗……！"
        ));
        m.put("kabuto", List.of(
                "Clock Up 也……来不及了吗……！",
                "甲斗的变身……被打破了……！",
                "天道的速度……竟然也会输……！",
                "奶奶说过……真正的强者不会在这里倒下！"
        ));
        m.put("kuuga", List.of(
                "为了笑容……我还不能输……！",
                "空我的力量……到极限了……！",
                "这条腰带……在悲鸣……！",
                "我一定会……守护住大家的笑容！"
        ));
        m.put("agito", List.of(
                "觉醒的力量……还不够吗……！",
                "亚极陀的光……要熄灭了吗……！",
                "我不能在这里停下……！",
                "这份力量……是守护人类的希望！"
        ));
        m.put("faiz", List.of(
                "555……连变身都撑不住了……！",
                "巧爷的腰带……在报警……！",
                "还没有结束……我还能战斗……！",
                "为了保护梦想……不能倒下！"
        ));
        m.put("decade", List.of(
                "连接世界的骑士……也会吃瘪吗……！",
                "Decade……卡片在燃烧……！",
                "这个次元……还轮不到我认输！",
                "路过的假面骑士……可不会就这样退场！"
        ));
        m.put("deno", List.of(
                "老子……要在这条线上……！",
                "电车的线路……断了吗……！",
                "还没到终点站……我不能下车……！",
                "桃塔罗斯那家伙……会笑话我的吧……！"
        ));
        m.put("ryuki", List.of(
                "镜世界……要关闭了吗……！",
                "龙骑的卡片……在碎裂……！",
                "战斗……还没分出胜负……！",
                "就算是吃瘪……我也不会逃避！"
        ));
        m.put("blade", List.of(
                "封印卡片……失控了吗……！",
                "剑崎……还不能在这里输……！",
                "Undead 还在……我不能倒下！",
                "这把剑……还能继续战斗！"
        ));
        m.put("hibiki", List.of(
                "音击……被打断了吗……！",
                "响鬼的鼓声……不能停……！",
                "鬼的力量……到极限了……！",
                "我还要……继续敲响守护之音！"
        ));
        m.put("kiva", List.of(
                "Kiva 的月夜……要被打破了吗……！",
                "德兰城堡……在震动……！",
                "吸血鬼之王……也有败北的时候吗……！",
                "为了同伴……我不能倒下！"
        ));
        m.put("w", List.of(
                "W 的连组……解除了吗……！",
                "菲利普……看来这次要重新读取了……！",
                "两个人的侦探……不会在这里结束！",
                "风都……还在等着我们回去！"
        ));
        m.put("ooo", List.of(
                "核心硬币……散落了吗……！",
                "OOO 的欲望……还不够吗……！",
                "Ankh 那家伙……又要生气了……！",
                "我想要的……不是这种结局！"
        ));
        m.put("fourze", List.of(
                "宇宙开关……失灵了吗……！",
                "Fourze 的友情之力……不会输！",
                "青春……才不会在这里毕业！",
                "还要和朋友一起……飞向宇宙！"
        ));
        m.put("wizard", List.of(
                "魔法……被解除了吗……！",
                "Wizard 的戒指……在黯淡……！",
                "希望……还没有消失……！",
                "最后的魔法……不该是这种结局！"
        ));
        m.put("gaim", List.of(
                "海姆冥界的果实……在吞噬我……！",
                "铠武的锁种……在碎裂……！",
                "为了大家……我不能输！",
                "这场游戏……我还没有放弃！"
        ));
        m.put("drive", List.of(
                "Drive 的引擎……熄火了吗……！",
                "腰带先生……抱歉让你担心了……！",
                "正义的加速……还不能停！",
                "案件……还没有解决！"
        ));
        m.put("exaid", List.of(
                "Continue……已经不行了吗……！",
                "Ex-Aid 的游戏……要 Game Over 了吗……！",
                "医生是不会放弃患者的！",
                "这种结局……我才不接受！"
        ));
        m.put("build", List.of(
                "Best Match……被解除了吗……！",
                "Build 的瓶子……在漏气……！",
                "科学的力量……还没有到极限！",
                "这场实验……我还没有做完！"
        ));
        m.put("zio", List.of(
                "庆贺吧……不对，现在不是庆贺的时候……！",
                "Zi-O 的表盘……在破碎……！",
                "王的道路……不会在这里结束！",
                "未来……由我来改变！"
        ));
        m.put("zero_one", List.of(
                "Zero-One 的程序……被病毒入侵了吗……！",
                "飞电的社长……可不会轻易倒下！",
                "人类的梦想……由我来守护！",
                "跳跃……还不够高吗……！"
        ));
        m.put("saber", List.of(
                "圣剑……在悲鸣……！",
                "Saber 的故事……不会在这里断章！",
                "书页……还没有翻完！",
                "为了守护世界……我不能输！"
        ));
        m.put("revice", List.of(
                "Revice 的羁绊……在动摇吗……！",
                "Vice 那家伙……这次可别笑我……！",
                "两个人的力量……不该止步于此！",
                "恶魔……也要学会守护！"
        ));
        m.put("geats", List.of(
                "DGP 的观众……看到我吃瘪了吗……！",
                "Geats 的推进器……过热了吗……！",
                "游戏还没有结束……！",
                "我可是……要赢到最后的人！"
        ));
        m.put("gotchard", List.of(
                "Chemy 卡片……飞散了吗……！",
                "Gotchard 的卡片……还能再合体！",
                "约定……还没有完成！",
                "抓住未来……不能在这里松手！"
        ));
        m.put("gavv", List.of(
                "Gavv 的饱藏……碎了吗……！",
                "这份力量……是为了守护重要的人！",
                "就算吃瘪……我也不会放弃！",
                "味道……还不够甜吗……！"
        ));
        return m;
    }

    /**
     * Extra penalty lines merged with the base list in randomLine, with the same key set as the
     * base map.
     */
    private static Map<String, List<String>> buildRiderExtraLines() {
        Map<String, List<String>> m = new ConcurrentHashMap<>();
        m.put("generic", List.of(
                "力量……正在流失……！",
                "这条腰带……在拒绝我……！",
                "身体……不听使唤了……！",
                "可我还不能……就这样结束……！"
        ));
        m.put("kabuto", List.of(
                "Clock Up 的加速……也会被打破吗……！",
                "天道总司……绝不会认输！",
                "变身……竟然会被强制解除……！",
                "奶奶说过……真正的胜者，是坚持到最后的人！"
        ));
        m.put("kuuga", List.of(
                "空我的力量……是为了守护笑容！",
                "这条腰带……还不想停……！",
                "就算吃瘪……我也要站起来！",
                "大家的笑容……由我来守护！"
        ));
        m.put("agito", List.of(
                "亚极陀……不会就这样熄灭！",
                "觉醒的光……还没有消失！",
                "人类……由我来守护！",
                "就算倒下……也要再站起来！"
        ));
        m.put("faiz", List.of(
                "555……能量不足了吗……！",
                "巧爷……才不会在这里倒下！",
                "为了保护梦想……我不能输！",
                "这个腰带……还在燃烧！"
        ));
        m.put("decade", List.of(
                "Decade……卡片还能再战斗！",
                "这个次元……还没结束！",
                "路过的骑士……可不会轻易退场！",
                "连接世界的力量……不会断！"
        ));
        m.put("deno", List.of(
                "老子……还没到站呢！",
                "电车……还能继续跑！",
                "桃塔罗斯……别笑我啊！",
                "这条线……由我来守护！"
        ));
        m.put("ryuki", List.of(
                "镜世界……还没关闭！",
                "龙骑……还能再战！",
                "我不会逃避战斗！",
                "卡片……还在发烫！"
        ));
        m.put("blade", List.of(
                "封印……还没有完成！",
                "剑崎……不能在这里倒下！",
                "Undead 还在……我不能输！",
                "这把剑……还能继续挥动！"
        ));
        m.put("hibiki", List.of(
                "音击……不能停！",
                "响鬼……还能再敲！",
                "鬼的力量……不会消失！",
                "守护之音……不会断绝！"
        ));
        m.put("kiva", List.of(
                "Kiva……月夜还未结束！",
                "德兰城堡……还在等我！",
                "王的力——不会就此熄灭！",
                "为了同伴……我还能战斗！"
        ));
        m.put("w", List.of(
                "W……两个人的羁绊不会断！",
                "菲利普……我们还能重新读取！",
                "风都……还等着我们回去！",
                "二合一……不是这么容易倒下的！"
        ));
        m.put("ooo", List.of(
                "OOO……欲望还没有耗尽！",
                "核心硬币……还能再聚合！",
                "Ankh……那家伙肯定在嘲笑我！",
                "我想要的……不是这种结局！"
        ));
        m.put("fourze", List.of(
                "Fourze……友情不会熄灭！",
                "宇宙……还在等我！",
                "青春……还没有结束！",
                "和朋友一起……就能再站起来！"
        ));
        m.put("wizard", List.of(
                "Wizard……希望还没消失！",
                "魔法……还能再发动！",
                "最后的希望……由我来守护！",
                "戒指……还在发光！"
        ));
        m.put("gaim", List.of(
                "铠武……锁种还能再开！",
                "海姆冥界……还没吞噬我！",
                "为了大家的未来……我不能输！",
                "这场游戏……我还没有放弃！"
        ));
        m.put("drive", List.of(
                "Drive……引擎还能再启动！",
                "腰带先生……抱歉让你担心了！",
                "正义的加速……不会停下！",
                "案件……还没有解决！"
        ));
        m.put("exaid", List.of(
                "Ex-Aid……还能继续游戏！",
                "医生……不会放弃患者！",
                "Game Over……还不属于我！",
                "这条命……还要用来拯救！"
        ));
        m.put("build", List.of(
                "Build……瓶子还能再融合！",
                "Best Match……不会失败！",
                "科学的力量……还没到极限！",
                "这场实验……我还没做完！"
        ));
        m.put("zio", List.of(
                "Zi-O……王的道路不会结束！",
                "庆贺吧……现在还不是时候！",
                "未来……由我来改变！",
                "表盘……还在转动！"
        ));
        m.put("zero_one", List.of(
                "Zero-One……程序还能重启！",
                "飞电的社长……不会轻易倒下！",
                "人类的梦想……由我来守护！",
                "跳跃……还没有到极限！"
        ));
        m.put("saber", List.of(
                "Saber……圣剑还在！",
                "故事……还没有写完！",
                "书页……还能继续翻！",
                "为了守护世界……我不能输！"
        ));
        m.put("revice", List.of(
                "Revice……羁绊不会断！",
                "Vice……那家伙肯定在笑我！",
                "两个人的力量……还能再起！",
                "恶魔……也要学会守护！"
        ));
        m.put("geats", List.of(
                "Geats……游戏还没结束！",
                "DGP……观众还没看到我赢！",
                "推进器……还能再启动！",
                "我……会赢到最后！"
        ));
        m.put("gotchard", List.of(
                "Gotchard……卡片还能再合体！",
                "Chemy……还在等我！",
                "约定……还没有完成！",
                "抓住未来……不能松手！"
        ));
        m.put("gavv", List.of(
                "Gavv……饱藏还没碎完！",
                "这份力量……是为了守护！",
                "就算吃瘪……我也不会放弃！",
                "味道……还不够甜……！"
        ));
        return m;
    }

    /**
     * Transform lines read only by maybePlayTransformLine; each list has four entries and the same
     * 26 keys as the penalty maps.
     */
    private static Map<String, List<String>> buildRiderTransformLines() {
        Map<String, List<String>> m = new ConcurrentHashMap<>();
        m.put("generic", List.of(
                "变身！",
                "Henshin！",
                "假面骑士……参上！",
                "要上了！"
        ));
        m.put("kabuto", List.of(
                "变身！",
                "Henshin！",
                "天道的选择，不会错！",
                "Clock Up……开始！"
        ));
        m.put("kuuga", List.of(
                "变身！",
                "为了守护大家的笑容！",
                "空我……觉醒！",
                "这条腰带，与我的信念同在！"
        ));
        m.put("agito", List.of(
                "变身！",
                "觉醒吧，亚极陀！",
                "这份力量，用来守护人类！",
                "光……在我体内燃烧！"
        ));
        m.put("faiz", List.of(
                "变身！",
                "555……Standing By！",
                "Complete……变身！",
                "为了梦想，我不会输！"
        ));
        m.put("decade", List.of(
                "变身！",
                "Kamen Ride……Decade！",
                "路过的假面骑士，给我记住了！",
                "连接所有世界的骑士，参上！"
        ));
        m.put("deno", List.of(
                "变身！",
                "老子，参上！",
                "这条线，由我守护！",
                "电车出发——！"
        ));
        m.put("ryuki", List.of(
                "变身！",
                "龙骑……降临！",
                "镜世界的大门，打开了！",
                "战斗，开始！"
        ));
        m.put("blade", List.of(
                "变身！",
                "Change……Blade！",
                "封印骑士，剑崎参上！",
                "Turn Up！"
        ));
        m.put("hibiki", List.of(
                "变身！",
                "响鬼……参上！",
                "音击道，开始！",
                "敲响守护之音！"
        ));
        m.put("kiva", List.of(
                "变身！",
                "Kiva……觉醒！",
                "月夜的王者，参上！",
                "德兰城堡，听我号令！"
        ));
        m.put("w", List.of(
                "变身！",
                "W……二人一体！",
                "风都的守护者，来了！",
                "好了，来享受今天的风吧！"
        ));
        m.put("ooo", List.of(
                "变身！",
                "OOO……变身！",
                "核心硬币，与我共鸣！",
                "欲望，由我来掌控！"
        ));
        m.put("fourze", List.of(
                "变身！",
                "Fourze……青春变身！",
                "宇宙来了！",
                "朋友的力量，是无敌的！"
        ));
        m.put("wizard", List.of(
                "变身！",
                "Wizard……变身！",
                "最后的希望，由我守护！",
                "魔法，开始了！"
        ));
        m.put("gaim", List.of(
                "变身！",
                "铠武……变身！",
                "锁种，开放！",
                "这场游戏，我来改写！"
        ));
        m.put("drive", List.of(
                "变身！",
                "Drive……变身！",
                "引擎启动！",
                "正义的加速，开始！"
        ));
        m.put("exaid", List.of(
                "变身！",
                "Ex-Aid……变身！",
                "Game Start！",
                "医生，开始治疗！"
        ));
        m.put("build", List.of(
                "变身！",
                "Build……变身！",
                "Best Match！",
                "实验开始！"
        ));
        m.put("zio", List.of(
                "变身！",
                "Zi-O……变身！",
                "庆贺吧！",
                "王者之路，由此开始！"
        ));
        m.put("zero_one", List.of(
                "变身！",
                "Zero-One……变身！",
                "跳跃！",
                "人类的梦想，由我守护！"
        ));
        m.put("saber", List.of(
                "变身！",
                "Saber……变身！",
                "圣剑，拔刀！",
                "故事，由此翻开！"
        ));
        m.put("revice", List.of(
                "变身！",
                "Revice……变身！",
                "我和Vice，一起上！",
                "羁绊的力量，变身！"
        ));
        m.put("geats", List.of(
                "变身！",
                "Geats……变身！",
                "Ready……Fight！",
                "我会赢到最后！"
        ));
        m.put("gotchard", List.of(
                "变身！",
                "Gotchard……变身！",
                "Chemy，与我同在！",
                "抓住未来！"
        ));
        m.put("gavv", List.of(
                "变身！",
                "Gavv……变身！",
                "饱藏，开吃！",
                "这份力量，守护重要的人！"
        ));
        return m;
    }
}
