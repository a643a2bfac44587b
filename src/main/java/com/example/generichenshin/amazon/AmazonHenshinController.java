/*
 * Server-side driver for a timed belt transformation sequence, keyed by player UUID in a shared
 * map. tryHenshin checks the feet-slot belt, sends the start animation to the dimension and
 * records a state holding the start tick. The per-player tick method then compares elapsed ticks
 * against the configured timing. At the armor-appear tick it runs the armor step once and fires
 * the effects: aura entity, shockwave packet, smoke and knockback. At the lock tick it drops the
 * state and sends the stop-animation packet. Each threshold fires on the first tick call at or
 * past it.
 */
package com.example.generichenshin.amazon;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.network.AmazonShockwavePayload;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.WeaponService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <p>Amazon 变身编排控制器：
 * <ul>
 *   <li>开始：播放变身动画（Alpha 腰带附带变身音效）</li>
 *   <li>到达盔甲出现时刻：执行实际变身逻辑 + 气焰实体 + 冲击波 + 烟雾 + 击退周围 5 格生物</li>
 *   <li>锁定时间结束：停止动画并释放状态</li>
 * </ul>
 * 时刻取自 {@code HenshinTimingConfig.rider("amazon_alpha")}。
 * </p>
 */
public final class AmazonHenshinController {

    /**
     * Full registry IDs as namespace:path text, compared against the item's key string; a belt
     * matches only by exact ID.
     */
    private static final String BELT_ALPHA = "kamenridercraft:amazons_driver_alpha";
    private static final String BELT_OMEGA = "kamenridercraft:amazons_driver_omega";
    private static final String BELT_SIGMA = "kamenridercraft:amazons_driver_sigma";
    private static final String BELT_NEW_OMEGA = "kamenridercraft:neo_amazons_driver_omega";
    private static final String BELT_NEO = "kamenridercraft:neo_amazons_driver_neo";
    private static final String BELT_NEO_ALPHA = "kamenridercraft:neo_amazons_driver_neo_alpha";

    private static final String ANIMATION_ID = "amazon_alpha_henshin";
    private static final String HENSHIN_SOUND_ID = "amazon_alpha_henshin";

    /**
     * The radius inflates the player's bounding box on every axis, so reach is 5 blocks past the
     * box edges in a cube, not a sphere around the feet.
     */
    private static final double KNOCKBACK_RADIUS = 5.0;
    private static final double KNOCKBACK_FORCE = 2.0;
    private static final double KNOCKBACK_UP = 0.8;

    /** 变身烟雾粒子数。 */
    private static final int PARTICLE_TOTAL = 300;

    /** 气焰颜色编号。 */
    private static final int AURA_RED = 0;
    private static final int AURA_GREEN = 1;
    private static final int AURA_PURPLE = 2;

    /** 正在变身中的玩家 UUID → 状态。 */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private AmazonHenshinController() {}

    /**
     * <p>启动 Amazon 变身。</p>
     */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        // Returns false, before any packet or state change, when init fails, the feet slot is
        // empty or holds no belt, or the belt is not one of the six listed IDs.
        if (!KrcCompat.ensureInit()) return false;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;
        // 仅 Amazon 系列腰带触发。
        if (!isAmazonBelt(feet.getItem())) return false;

        // A repeat request while a sequence runs reports success without restarting, so the start
        // tick and animation are not reset.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        playHenshinAnimation(player);
        // Only the alpha belt gets the start sound; the other listed belts start silently.
        if (isAlphaBelt(feet.getItem())) playHenshinSound(player);
        // startTick is the player's own tickCount, so elapsed time is measured in that player's
        // ticks.
        ACTIVE.put(player.getUUID(), new HenshinState(isInitial, player.tickCount));

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug(
                    "AmazonHenshin: {} started, belt={}, anim {} ({}t) + fx {}t",
                    player.getName().getString(),
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(feet.getItem()),
                    ANIMATION_ID,
                    com.example.generichenshin.config.HenshinTimingConfig.rider("amazon_alpha").armorAppearTick(),
                    com.example.generichenshin.config.HenshinTimingConfig.rider("amazon_alpha").lockTicks());
        }
        return true;
    }

    private static boolean isAmazonBelt(net.minecraft.world.item.Item item) {
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        if (key == null) return false;
        String idStr = key.toString();
        return BELT_ALPHA.equals(idStr) || BELT_OMEGA.equals(idStr)
                || BELT_SIGMA.equals(idStr)
                || BELT_NEW_OMEGA.equals(idStr)
                || BELT_NEO.equals(idStr)
                || BELT_NEO_ALPHA.equals(idStr);
    }

    private static boolean isAlphaBelt(net.minecraft.world.item.Item item) {
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        return key != null && BELT_ALPHA.equals(key.toString());
    }

    /**
     * <p>按 Amazon 腰带型号返回气焰主色。</p>
     *
     * @return {@code AURA_RED}(0) / {@code AURA_GREEN}(1) / {@code AURA_PURPLE}(2)
     */
    private static int auraColorFor(net.minecraft.world.item.Item item) {
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        if (key == null) return AURA_RED;
        String idStr = key.toString();
        // Omega and new omega give green, sigma and neo give purple. Alpha, neo alpha and an item
        // with no registry key give red.
        if (BELT_OMEGA.equals(idStr) || BELT_NEW_OMEGA.equals(idStr)) return AURA_GREEN;
        if (BELT_SIGMA.equals(idStr) || BELT_NEO.equals(idStr)) return AURA_PURPLE;
        return AURA_RED;  // Alpha / NeoAlpha
    }

    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;
        // A dead player's sequence is dropped at once, so the armor step never runs and no effects
        // fire.
        if (!player.isAlive()) {
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        // Example: a sequence started at tickCount 1000 sees 30 elapsed ticks on the call at
        // tickCount 1030.
        int tick = player.tickCount - state.startTick;
        com.example.generichenshin.config.HenshinTimingConfig.RiderTiming timing =
                com.example.generichenshin.config.HenshinTimingConfig.rider("amazon_alpha");

        // 到达盔甲出现时刻：执行实际变身逻辑，然后触发特效。
        if (!state.armorSummoned && tick >= timing.armorAppearTick()) {
            // Set before the work runs, so this branch fires once even though later calls keep
            // passing the threshold. triggerFx runs after finishHenshin whichever branch it took,
            // including its early returns.
            state.armorSummoned = true;
            finishHenshin(player, state);
            triggerFx(player);
        }

        // 锁定结束：释放状态。
        if (tick >= timing.lockTicks()) {
            // Checked in the same call, so if the lock tick is not above the armor tick, both
            // steps happen on one call. Removing an entry that finishHenshin already removed is
            // harmless.
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    /** 到达盔甲出现时刻时按状态分流实际变身逻辑。 */
    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // The feet slot is read again because it may have changed since the start. It must still
        // be an Amazon belt.
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem()) || !isAmazonBelt(feet.getItem())) {
            // 腰带在变身中途被撤下了 → 动画中断，不触发变身。
            GenericHenshinMod.LOGGER.debug("AmazonAlphaHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            // The stop packet goes out now rather than at the lock tick.
            stopHenshinAnimation(player);
            return;
        }

        GenericHenshinMod.LOGGER.info("[GH] Amazon finishHenshin: isInitial={}", state.isInitial);

        net.minecraft.network.chat.Component failReason = null;

        // An initial transformation summons fresh armor. Later ones pick one of three paths from
        // what the player wears and what is stored under the belt serial.
        if (state.isInitial) {
            // 第一次变身：直接召唤盔甲实体。
            failReason = ArmorService.summonArmor(player, feet.getItem());
            GenericHenshinMod.LOGGER.info("[GH] Amazon first-henshin: summonArmor result={}", failReason == null ? "OK" : failReason.getString());
        } else {
            String beltSerial = KrcCompat.ensureBeltSerial(feet);
            // When the full set is already worn, it is stored and the weapon reference captured.
            // The sequence then ends without the success steps below.
            if (ArmorService.isWearingFullArmor(player, feet.getItem())) {
                Component storeResult = com.example.generichenshin.service.ArmorStorageService.storeWornArmor(player, feet.getItem());
                GenericHenshinMod.LOGGER.info("[GH] Amazon finish: wearing-full -> store, result={}", storeResult == null ? "OK" : storeResult.getString());
                // 存入后也捕获武器引用（通过 WeaponService）。
                WeaponService.captureWeapon(player, beltSerial, currentFormId(player, feet));
                ACTIVE.remove(player.getUUID());
                stopHenshinAnimation(player);
                return;
            } else if (com.example.generichenshin.service.ArmorStorageService.hasStoredArmor(player, beltSerial)) {
                failReason = com.example.generichenshin.service.ArmorStorageService.summonStoredArmor(player, feet.getItem());
                GenericHenshinMod.LOGGER.info("[GH] Amazon finish: no-armor+stored -> summon, result={}", failReason == null ? "OK" : failReason.getString());
                // If the stored set cannot be summoned, equipping from the inventory is tried. If
                // that also fails, the specific reason is replaced by the generic missing-armor
                // message.
                if (failReason != null) {
                    failReason = ArmorService.equipFromInventory(player, feet.getItem());
                    if (failReason != null) failReason = Component.translatable("message.generic_henshin.missing_full_armor");
                }
            } else {
                failReason = ArmorService.equipFromInventory(player, feet.getItem());
                GenericHenshinMod.LOGGER.info("[GH] Amazon finish: no-armor+no-stored -> quick-equip, result={}", failReason == null ? "OK" : failReason.getString());
                if (failReason != null) failReason = Component.translatable("message.generic_henshin.missing_full_armor");
            }
        }

        // 变身失败 → 显示错误消息。
        if (failReason != null) {
            // Passing true shows the message on the action bar rather than in chat. On failure the
            // state stays in the map until the lock tick, so the animation plays out.
            player.displayClientMessage(failReason, true);
            return;
        }

        // 变身成功：首次变身标记腰带已用，并给武器。
        if (state.isInitial) {
            // Only an initial success marks the belt used; every success hands out the current
            // form's weapon.
            KrcCompat.markBeltUsed(feet);
        }
        String beltSerial = KrcCompat.ensureBeltSerial(feet);
        WeaponService.giveFormWeapon(player, beltSerial, currentFormId(player, feet));
        com.example.generichenshin.service.PenaltyService.maybePlayTransformLine(player);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("AmazonAlphaHenshin: {} finished, armor summoned",
                    player.getName().getString());
        }
    }

    /**
     * <p>获取当前形态 ID：优先上次使用的形态，否则取腰带的第一个基础形态。</p>
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String formId = com.example.generichenshin.config.HenshinConfig
                .lastForm(player.getUUID(), serial);
        // A remembered form wins; otherwise the first base form is used, and an empty string is
        // returned when the belt lists none.
        if (formId != null && !formId.isEmpty()) return formId;
        java.util.List<String> baseIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return baseIds.isEmpty() ? "" : baseIds.get(0);
    }

    public static boolean isActive(UUID uuid) {
        // True from a successful start until the lock tick, an abort, death or clear.
        return ACTIVE.containsKey(uuid);
    }

    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    /**
     * <p>触发变身特效：气焰实体 + 冲击波 + 烟雾 + 击退。</p>
     */
    private static void triggerFx(ServerPlayer player) {
        // The aura spawns at the same 0.2-block lift it keeps each tick, so it does not jump on
        // its first update.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        // 1. 生成气焰特效实体（自动附着，挂到 owner 上）。
        AmazonAuraEntity aura = GenericHenshinMod.AMAZON_AURA.get().create(serverLevel);
        if (aura != null) {
            aura.setPos(player.getX(), player.getY() + 0.2, player.getZ());
            // 按腰带型号染色，无腰带时默认红色。
            net.minecraft.world.item.ItemStack feet = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET);
            // Red by default because the feet slot may be empty, for example when finishHenshin
            // aborted.
            int color = AURA_RED;
            if (!feet.isEmpty()) {
                color = auraColorFor(feet.getItem());
            }
            // Owner and color are set before addFreshEntity so the spawn carries them to clients.
            aura.setup(player.getUUID(), color);
            serverLevel.addFreshEntity(aura);
        }

        // 2. 地面冲击波（发给同维度的客户端）。
        spawnShockwave(player, serverLevel);

        // 3. 腰部变身烟雾（300 颗篝火烟尘）。
        spawnHenshinSmoke(player, serverLevel);

        // 4. 击退周围生物。
        knockback(player, serverLevel);
    }

    // ==================== 变身烟雾（300 颗） ====================

    /**
     * <p>腰部变身烟雾：300 颗篝火烟尘（CAMPFIRE_COSY_SMOKE），从腰部（y+1）向外扩散。</p>
     */
    private static void spawnHenshinSmoke(ServerPlayer player, ServerLevel level) {
        // Zero offsets start every particle at the waist point; the 0.1 speed is what spreads them
        // apart.
        level.sendParticles(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                player.getX(), player.getY() + 1.0, player.getZ(),
                PARTICLE_TOTAL,
                0.0, 0.0, 0.0,
                0.1
        );
        // 调试日志。
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug(
                    "AmazonAlphaHenshin: {} 变身烟雾 300×CAMPFIRE_COSY_SMOKE @ ({}, {}, {})",
                    player.getName().getString(), player.getX(), player.getY() + 1.0, player.getZ());
        }
    }

    private static void spawnShockwave(ServerPlayer player, ServerLevel level) {
        // Sent to every player in the dimension regardless of distance, with a point 0.6 blocks
        // above the feet.
        PacketDistributor.sendToPlayersInDimension(level,
                new AmazonShockwavePayload(
                        player.getX(), player.getY() + 0.6, player.getZ()));
    }

    // ==================== 变身音效 ====================

    private static void playHenshinSound(ServerPlayer player) {
        // A null player argument means the owner hears the sound too, along with everyone nearby;
        // the event is built on the fly from the mod namespace.
        player.level().playSound(
                null,
                player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(
                        "generic_henshin", HENSHIN_SOUND_ID)),
                SoundSource.PLAYERS,
                1.0f, 1.0f
        );
    }

    // ==================== 击退 ====================

    private static void knockback(ServerPlayer player, ServerLevel level) {
        // Only living entities are pushed; the player is excluded both by getEntities and by the
        // filter.
        var entities = level.getEntities(player,
                player.getBoundingBox().inflate(KNOCKBACK_RADIUS, KNOCKBACK_RADIUS, KNOCKBACK_RADIUS),
                e -> e instanceof net.minecraft.world.entity.LivingEntity && e != player);

        net.minecraft.world.phys.Vec3 center = player.position();
        for (Entity e : entities) {
            net.minecraft.world.phys.Vec3 dir = e.position().subtract(center);
            net.minecraft.world.phys.Vec3 horizontal;
            // Entities within 0.1 blocks horizontally get a random heading, since normalizing a
            // near-zero offset gives no usable direction.
            if (dir.horizontalDistanceSqr() < 0.01) {
                horizontal = new net.minecraft.world.phys.Vec3(
                        e.getRandom().nextDouble() - 0.5, 0,
                        e.getRandom().nextDouble() - 0.5).normalize();
            } else {
                horizontal = new net.minecraft.world.phys.Vec3(dir.x, 0, dir.z).normalize();
            }
            // Example: an entity 3 east and 4 south gets heading (0.6, 0, 0.8) and a push of (1.2,
            // 0.8, 1.6), added to its current motion.
            e.push(horizontal.x * KNOCKBACK_FORCE, KNOCKBACK_UP, horizontal.z * KNOCKBACK_FORCE);
        }
    }

    // ==================== 动画 ====================

    private static void playHenshinAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        // Start and stop are sent by entity id to the whole dimension, so every client there plays
        // the animation on that player's model.
        PacketDistributor.sendToPlayersInDimension(serverLevel,
                new PlayerAnimationPacket(player.getId(), ANIMATION_ID));
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        PacketDistributor.sendToPlayersInDimension(serverLevel,
                new StopPlayerAnimationPacket(player.getId()));
    }

    /**
     * Per-sequence record; only armorSummoned changes after creation.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final int startTick;
        /** 是否已到达盔甲出现时刻并执行变身逻辑。 */
        boolean armorSummoned;

        HenshinState(boolean isInitial, int startTick) {
            this.isInitial = isInitial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
