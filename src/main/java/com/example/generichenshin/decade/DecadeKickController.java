/*
 * Server-side rider-kick logic: picks a kick type from the lowercased rider name of the boots-slot
 * belt and the current form id. Some kicks go to the Kuuga controller, to KRC's native abilities
 * or to NativeKickStarter. The rest are charged, put on cooldown, animated to the dimension and
 * stored as a KickState in the shared ACTIVE map keyed by player UUID. tick must then run once per
 * server tick and moves each stored state through prep, jump, airborne and kick phases by ticks
 * elapsed since the start. The kick phase hits living entities around the player until landing or
 * the duration ends, then endKick removes the state, except while a Faiz hit symbol is still
 * running.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.AgitoRiderKickModule;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.NativeKickStarter;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.faiz.DeepRedDrillEntity;
import com.example.generichenshin.faiz.DeepRedDrillSpawner;
import com.example.generichenshin.kabuto.KabutoForms;
import com.example.generichenshin.kuuga.KuugaKickController;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.AbilityMeterService;
import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 帝骑 / 各骑士腰带骑士踢的触发与每 tick 服务端逻辑。
 *
 * 按腰带与当前形态选择踢类型：部分交给空我、甲斗或 KRC 原版技能处理，
 * 其余由本类按 蓄力 → 起跳 → 腾空 → 踢击 的阶段推进，踢击阶段在玩家周围做范围命中判定。
 */
public final class DecadeKickController {

    /**
     * Charged through AbilityMeterService on the main tryKick path (skipped in creative) and on
     * the Wizard and W native paths in tryKickNative.
     */
    public static final int ENERGY_COST = 150;
    /**
     * Written into KRC's ability cooldown once a kick starts; tryKick refuses any new request
     * while that cooldown is above zero, so 100 ticks is about five seconds at 20 ticks per
     * second.
     */
    private static final int COOLDOWN_TICKS = 100;
    /** 水平飞身速度系数（沿朝向）。 */
    private static final double DASH_FORWARD = 1.6;
    /** 落体阶段 Y 速度。 */
    private static final double DASH_DOWN = -0.5;

    /** 命中判定: 玩家周围的 AABB 扩展半径。 */
    private static final double AOE_RADIUS = 2.5;

    /**
     * These ids are turned into sound events only when played, through
     * SoundEvent.createVariableRangeEvent, so they need no registered SoundEvent field here.
     */
    private static final ResourceLocation FINAL_ATTACKRIDE_DECADE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_attackride_decade");
    
    // 骑士踢音效
    private static final ResourceLocation AGITO_ATTACKRIDE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "agito_zuizhong");
    /**
     * Paired with the BLADE kick type, which plays it at tick 0 of the kick.
     */
    private static final ResourceLocation BLADE_ATTACKRIDE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_kick");
    
    // 555 音效
    private static final ResourceLocation FAIZ_EXCEED_CHARGE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "exceed_charge");
    /**
     * Used both as the KABUTO kick type's sound and directly by playKabutoKickSound after a native
     * kabuto_kick succeeds.
     */
    private static final ResourceLocation KABUTO_KICK_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kabuto_rider_kick");


    /** 踢类型：动画名、音效与各阶段时序。 */
    private enum KickType {
        /**
         * Arguments follow the constructor order, not the field order. For DECADE: no lightning
         * (-1), sound at tick 0, prep 0–42, jump 43–52, airborne 53–57, kick from elapsed 58 for
         * up to 45 kick ticks unless a landing ends it first.
         */
        DECADE("decadeziofinal", DecadeKickController.FINAL_ATTACKRIDE_DECADE, -1, 0, 43, 10, 58, 45, true, false, false),
        AGITO("agito_rider_kick", DecadeKickController.AGITO_ATTACKRIDE, -1, 0, 43, 10, 58, 45, true, false, false),
        /**
         * The silent and shining Agito variants pass a null sound and playSound false, so neither
         * the start sound nor the delayed sound branch ever fires for them.
         */
        AGITO_SILENT("agito_rider_kick", null, -1, 0, 43, 10, 58, 45, false, false, false),
        AGITO_SHINING("agito_rider_kick", null, -1, 0, 43, 10, 58, 45, false, false, false),
        /**
         * BLADE's lightning tick 20 falls inside its 30-tick prep, so the visual bolt strikes
         * while the player is still held in place; jump is elapsed 30–34, airborne 35–39, kick
         * from 40 for 26 ticks.
         */
        BLADE("blade_kick", DecadeKickController.BLADE_ATTACKRIDE, 20, 0, 30, 5, 40, 26, true, false, false),
        /**
         * FAIZ uses a soundTick of 5, so its sound comes from the delayed-sound branch in tick
         * rather than from tryKick; prep 0–19, jump 20–24, airborne 25–39, kick from 40.
         */
        FAIZ("faiz_crimson_smash", DecadeKickController.FAIZ_EXCEED_CHARGE, -1, 5, 20, 5, 40, 45, true, false, false),
        /**
         * With jumpTicks 0 the jump branch's range is empty, so after prep ends at 56 the state
         * goes straight to the airborne branch until the kick starts at 60.
         */
        KABUTO("kabuto.rider_kick", DecadeKickController.KABUTO_KICK_SOUND, -1, 0, 56, 0, 60, 30, true, false, false);
        final String animName;
        final ResourceLocation sound;
        final boolean playSound;
        /**
         * 0 means play immediately in tryKick; a positive value means tick plays it once when
         * elapsed reaches it.
         */
        final int soundTick;
        /**
         * Only values above 0 spawn a bolt; -1 disables it.
         */
        final int lightningTick;
        final int prepTicks;       // 蓄力帧数（不可移动）
        final int jumpTicks;       // 起跳帧数（向前方跳跃）
        /**
         * Measured from the kick start like prepTicks, not from the end of the jump, so the
         * airborne phase lasts kickStartTicks − prepTicks − jumpTicks ticks.
         */
        final int kickStartTicks;  // Kick 开始帧
        /**
         * Compared against kickTick, which counts from kickStartTicks, so the kick ends at elapsed
         * kickStartTicks + kickDurationTicks at the latest.
         */
        final int kickDurationTicks; // Kick 持续帧数
        final boolean smallJump;   // 是否小跳（只跳起来不朝前方跳跃）
        /**
         * When true, tickKick runs only on kickTick 0; otherwise hit detection and dashing repeat
         * every kick tick.
         */
        final boolean singleHit;   // 是否单次命中（只触发第一次 kick）

        /**
         * Note lightningTick comes before soundTick here, the reverse of the field declarations,
         * which matters when editing the enum rows.
         */
        KickType(String animName, ResourceLocation sound, int lightningTick, int soundTick,
                 int prepTicks, int jumpTicks, int kickStartTicks, int kickDurationTicks,
                 boolean playSound, boolean smallJump, boolean singleHit) {
            this.animName = animName;
            this.sound = sound;
            this.playSound = playSound;
            this.soundTick = soundTick;
            this.lightningTick = lightningTick;
            this.prepTicks = prepTicks;
            this.jumpTicks = jumpTicks;
            this.kickStartTicks = kickStartTicks;
            this.kickDurationTicks = kickDurationTicks;
            this.smallJump = smallJump;
            this.singleHit = singleHit;
        }
    }

    // 卡片常量
    private static final int CARD_COUNT = 10;
    private static final double CARD_START_DIST = 1.0;  // 第一张卡距离
    private static final double CARD_SPACING = 1.0;     // 卡片间距
    private static final float CARD_DAMAGE_PER_BROKEN = 0.5F; // 每碎一张 +0.5x 伤害
    private static final float MAX_CARD_DAMAGE_MULTIPLIER = 3.5F; // 最高 3.5x

    /**
     * Per-player mutable progress of one kick; all timing is derived from player.tickCount minus
     * startTick, so it stays correct even if tick is skipped for a tick.
     */
    private static final class KickState {
        final int startTick;
        final KickType type;
        boolean finished;
        /**
         * Ticks since kickStartTicks, recomputed each kick-phase tick; 0 on the first kick tick.
         */
        int kickTick; // 当前 kick 帧
        boolean lightningSpawned;
        boolean soundPlayed;
        /**
         * Targets already damaged this kick, used to give Faiz and Agito one hit per target; for
         * Faiz the list also keeps the state alive after the animation ends.
         */
        List<LivingEntity> hitTargets = new ArrayList<>();
        /**
         * Non-null only after a Faiz first hit; together with hitTick it starts the symbol timer
         * that can delay removal of this state.
         */
        Vec3 hitDir; // 首次命中时玩家的朝向
        int hitTick; // 命中时刻
        // ── 卡片状态 ──
        List<DecadeCardEntity> cardEntities = new ArrayList<>();
        /**
         * Recounted from the card entities on every DECADE kick tick, counting cards that are
         * broken or no longer alive, and fed into the damage multiplier.
         */
        int cardsBroken; // 已碎卡数
        boolean cardsSpawned; // 卡片是否已生成
        boolean cardsEnabled; // 卡片碰撞是否启用（踢击开始后启用）
        /**
         * Overwritten on every card placement from the current look direction, so it always
         * reflects the latest view.
         */
        Vec3 dashDir; // 冲刺方向（由玩家视角方向计算）
        // ── 卡片动态生成状态 ──
        int prepCardsSpawned; // 前摇已生成卡片数（0~3）
        int transitionCardsSpawned; // 腾空阶段已生成过渡卡数
        int transitionSpawnCooldown; // 过渡卡片生成冷却
        boolean lastTransitionBroken;
        boolean drillSpawned; // 深红电钻是否已在起跳瞬间生成
        /**
         * Only set when spawnShiningLogo reports success, so a failed spawn is retried on the next
         * kick tick.
         */
        boolean shiningLogoSpawned; // 亚极陀闪耀形态标志是否已生成
        KickState(int startTick, KickType type) { this.startTick = startTick; this.type = type; }
    }

    /** uuid → 进行中的踢状态。 */
    private static final Map<UUID, KickState> ACTIVE = new ConcurrentHashMap<>();

    /** 
     * 检查骑士踢是否处于激活状态
     * @return true 如果玩家正在骑士踢阶段
     */
    public static boolean isKickActive(UUID playerUUID) {
        // Same test as isActive; both read the ACTIVE map.
        return ACTIVE.containsKey(playerUUID);
    }

    /**
     * 获取骑士踢已进行 tick 数。
     * 返回 -1 表示未踢。
     */
    public static int getKickElapsedTick(Player player) {
        KickState s = ACTIVE.get(player.getUUID());
        // Uses the player's own tickCount, the same clock that startTick was taken from in
        // tryKick.
        return s == null ? -1 : player.tickCount - s.startTick;
    }

    /**
     * Static-only holder; no instances.
     */
    private DecadeKickController() {}

    /**
     * Returns true when the request was handled, including a native kick started elsewhere or a
     * duplicate swallowed while a kick runs, and false when nothing was started or an exception
     * was caught. Checks run in order: compat init, belt, rider name, transformation, cooldown,
     * active kick, water; the first failing one decides.
     */
    public static boolean tryKick(ServerPlayer player) {
        try {
            if (!KrcCompat.ensureInit()) return false;

            // Belts are read from the FEET equipment slot.
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String rider = KrcCompat.getRiderName(belt.getItem());
            if (rider == null) return false;
            // All rider matching below is by substring on this lowercased name, so branch order
            // decides ties.
            String riderLower = rider.toLowerCase();

            // 变身中方可触发（任意骑士/任意形态）
            if (!KrcCompat.isTransformed(player)) return false;

            int cd = KrcCompat.getAbilityCooldown(player);
            if (cd > 0) return false;
            // Checked after the cooldown test, so a duplicate during cooldown returns false rather
            // than true.
            if (ACTIVE.containsKey(player.getUUID())) return true; // 踢中重复请求吞掉，但不再耗能

            if (player.isInWater()) return false; // 水中踢取消：保留能量、不动画

            // 按骑士/形态分派踢类型
            String curForm = currentFormId(player, belt);
            String curFormLower = curForm.toLowerCase();

            KickType type;

            // ── 亚极陀腰带 → 亚极陀骑士踢 ──
            if (riderLower.contains("agito")) {
                type = curFormLower.contains("shining")
                        ? KickType.AGITO_SHINING
                        : KickType.AGITO_SILENT;
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 亚极陀腰带 → 亚极陀骑士踢（无绝杀音） formId={}",
                        player.getName().getString(), curFormLower);

            // ── 剑腰带 → 剑骑士踢 ──
            } else if (riderLower.contains("blade") && !riderLower.contains("blades")) {
                type = KickType.BLADE;
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 剑腰带 → 剑骑士踢 formId={}",
                        player.getName().getString(), curFormLower);

            // ── 555腰带 → 555骑士踢 ──
            } else if (riderLower.contains("faiz")) {
                type = KickType.FAIZ;
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 555腰带 → 555骑士踢 formId={}",
                        player.getName().getString(), curFormLower);

            // ── 空我腰带 → 空我专属骑士踢 ──
            } else if (riderLower.contains("kuuga")) {
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 空我腰带 → 空我专属骑士踢 formId={}",
                        player.getName().getString(), curFormLower);
                // The Kuuga controller decides the result; nothing is charged or stored here.
                return KuugaKickController.tryKick(player, curFormLower);

            // ── 甲斗腰带 → 检测形态 ──
            } else if (riderLower.contains("kabuto")) {
                // 重甲形态：不触发甲斗踢，交回通用骑士踢
                if (KabutoForms.isMaskForm(player, curFormLower)) {
                    GenericHenshinMod.LOGGER.info(
                            "DecadeKickController: {} 甲斗重甲形态 → 通用骑士踢（不触发 kabuto_kick）formId='{}'",
                            player.getName().getString(), curFormLower);
                    return false;
                }
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 甲斗腰带 → 甲斗专属踢 formId={}",
                        player.getName().getString(), curFormLower);
                // The native Kabuto path charges and cools down nothing in this class.
                return useNativeKabutoKick(player, curFormLower);

            // ── 其他骑士腰带：走 KRC 原版骑士踢 ──
            } else if (tryKickNative(player, riderLower)) {
                return true;

            // ── 帝骑腰带 → 按形态映射到各骑士专属踢 ──
            } else if (!riderLower.contains("decade")) {
                return false;
            } else if (curFormLower.contains("kuuga")) {
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 帝骑-空我形态 → 空我专属骑士踢 formId={}",
                        player.getName().getString(), curFormLower);
                return KuugaKickController.tryKick(player, curFormLower);
            } else if (curFormLower.contains("agito")) {
                type = curFormLower.contains("shining")
                        ? KickType.AGITO_SHINING
                        : KickType.AGITO;
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 帝骑-亚极陀形态 → 亚极陀骑士踢 formId={}",
                        player.getName().getString(), curFormLower);
            } else if (curFormLower.contains("blade") && !curFormLower.contains("blades")) {
                type = KickType.BLADE;
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 帝骑-剑形态 → 剑骑士踢 formId={}",
                        player.getName().getString(), curFormLower);
            } else if (curFormLower.contains("faiz")) {
                type = KickType.FAIZ;
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 帝骑-555形态 → 555骑士踢 formId={}",
                        player.getName().getString(), curFormLower);
            } else if (curFormLower.contains("kabuto")) {
                // 帝骑重甲形态同样不触发甲斗踢
                if (KabutoForms.isMaskForm(player, curFormLower)) {
                    GenericHenshinMod.LOGGER.info(
                            "DecadeKickController: {} 帝骑-甲斗重甲形态 → 通用骑士踢（不触发 kabuto_kick）formId='{}'",
                            player.getName().getString(), curFormLower);
                    return false;
                }
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 帝骑-甲斗形态 → 甲斗专属踢 formId={}",
                        player.getName().getString(), curFormLower);
                return useNativeKabutoKick(player, curFormLower);
            } else if (curFormLower.contains("decade") || curFormLower.contains("k_touch")
                       || curFormLower.isEmpty()) {
                type = KickType.DECADE;
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 帝骑本体 → 帝骑骑士踢 formId={}",
                        player.getName().getString(), curFormLower);
            } else {
                // 其他形态 → 交回通用技能
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 帝骑形态无专属踢，交回通用技能 formId={}",
                        player.getName().getString(), curFormLower);
                return false;
            }

            // 扣能（创造模式不扣）
            // 注意：扣费必须在选好正确的 KickType 之后（依赖 type.name() 标签）
            double curMeter = KrcCompat.getAbilityMeter(player);
            if (!player.isCreative()) {
                if (!AbilityMeterService.consume(player, ENERGY_COST, "DecadeKick", type.name())) {
                    return false;
                }
            }
            // Set even in creative mode, so creative players are still held by the 100-tick
            // cooldown.
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

            // 向同维度玩家广播动画
            sendAnimation(player, type.animName);
            // AGITO_SHINING is left out here because its logo is spawned when the kick phase
            // begins instead.
            if (type == KickType.AGITO || type == KickType.AGITO_SILENT) {
                AgitoRiderKickModule.spawnLogo(player);
            }

            // 起手音效（soundTick 为 0 时立即播放）
            if (type.playSound && type.sound != null && type.soundTick == 0) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvent.createVariableRangeEvent(type.sound),
                        SoundSource.PLAYERS, 1.0F, 1.0F);
            }

            // 小跳
            if (type.smallJump) {
                // 0.42 upward replaces all velocity; hurtMarked makes the server push the new
                // motion to the client.
                player.setDeltaMovement(0.0, 0.42, 0.0);
                player.hurtMarked = true;
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.HORSE_JUMP, SoundSource.PLAYERS, 1.0f, 1.0f);
            }

            // Stored only after charging and all start effects, so any earlier return leaves no
            // state behind.
            ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
            GenericHenshinMod.LOGGER.info(
                    "DecadeKickController: {} 骑士踢启动 anim={}（原版时序） meter={}",
                    player.getName().getString(), type.animName, curMeter);
            return true;
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("DecadeKickController.tryKick failed: {}", e.toString());
            return false;
        }
    }

    /** 每 server tick 调用（所有玩家）。识别踢阶段、步进命中/下落。 */
    public static void tick(Player player) {
        // Called for all players; only server-side players with an ACTIVE entry do anything.
        if (!(player instanceof ServerPlayer sp)) return;
        UUID u = sp.getUUID();
        KickState st = ACTIVE.get(u);
        if (st == null) return;

        // 死亡时清除卡片与状态
        if (!sp.isAlive()) {
            clearCards(st);
            ACTIVE.remove(u);
            return;
        }

        // For example a kick started at tickCount 1000 has elapsed 58 at tickCount 1058, which is
        // DECADE's first kick tick.
        int elapsed = sp.tickCount - st.startTick;

        KickType t = st.type;

        // ── 卡片位置更新（必须在阶段判断之前） ──
        if (st.cardsSpawned && elapsed >= t.prepTicks && elapsed < t.kickStartTicks) {
            if (!st.cardEntities.isEmpty()) {
                updateCardPositions(sp, st, elapsed);
            }
        }

        // ── 深红运动符号持续检测：移除已死亡的命中目标，超时后清空 ──
        if (t == KickType.FAIZ && st.hitDir != null) {
            if (sp.tickCount - st.hitTick < HenshinConfig.getFaizSymbolDurationTicks()) {
                if (sp.level() instanceof ServerLevel) {
                    st.hitTargets.removeIf(lt -> !lt.isAlive());
                }
            } else {
                st.hitDir = null;
                st.hitTargets.clear();
            }
        }

        // 动画已结束：符号不再持续时移除 KickState
        if (st.finished && (st.hitDir == null || st.hitTargets.isEmpty()
                || sp.tickCount - st.hitTick >= HenshinConfig.getFaizSymbolDurationTicks())) {
            ACTIVE.remove(u);
            return;
        }

        // 延迟音效
        if (t.playSound && t.sound != null && t.soundTick > 0 && elapsed >= t.soundTick && !st.soundPlayed) {
            st.soundPlayed = true;
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    SoundEvent.createVariableRangeEvent(t.sound),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        // 仅视觉的闪电
        if (t.lightningTick > 0 && elapsed >= t.lightningTick && !st.lightningSpawned) {
            st.lightningSpawned = true;
            Level level = sp.level();
            if (level instanceof ServerLevel sl) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
                if (bolt != null) {
                    // Placed at the bottom centre of the block column the player stands in.
                    bolt.moveTo(Vec3.atBottomCenterOf(
                            BlockPos.containing(sp.getX(), sp.getY(), sp.getZ())));
                    bolt.setVisualOnly(true);
                    sl.addFreshEntity(bolt);
                }
            }
        }

        // ── 蓄力阶段：原地不动 ──
        if (elapsed < t.prepTicks) {
            if (t != KickType.KABUTO) {
                sp.setDeltaMovement(0, sp.getDeltaMovement().y, 0);
                sp.hurtMarked = true;
            }
            if (t == KickType.DECADE && st.prepCardsSpawned < 3 && elapsed >= st.prepCardsSpawned * 14) {
                spawnPrepCard(sp, st);
            }
            return;
        }

        // ── 起跳阶段：向前方跳跃 ──
        if (elapsed >= t.prepTicks && elapsed < t.prepTicks + t.jumpTicks) {
            // Faiz：起跳瞬间生成深红电钻
            if (t == KickType.FAIZ && !st.drillSpawned) {
                st.drillSpawned = true;
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 起跳瞬间，正前方锁定目标生成深红电钻",
                        sp.getName().getString());
                // Runs once, guarded by drillSpawned, on the first jump tick.
                DeepRedDrillSpawner.trySpawn(sp);
            }
            
            Vec3 lookDir = sp.getLookAngle();
            double jumpForward = 0.6;  // 每 tick 向前速度
            double jumpUp = 0.7;       // 每 tick 向上速度
            sp.setDeltaMovement(lookDir.x * jumpForward, jumpUp, lookDir.z * jumpForward);
            sp.hurtMarked = true;

            // DECADE：腾空时一次性生成 7 张过渡卡片（索引 3-9）
            if (t == KickType.DECADE && st.transitionCardsSpawned == 0) {
                for (int j = 0; j < 7; j++) {
                    spawnTransitionCard(sp, st);
                }
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 腾空阶段生成7张过渡卡，共10张卡牌",
                        sp.getName().getString());
            }

            // DECADE：卡片持续跟随更新
            if (t == KickType.DECADE && st.cardsSpawned) {
                updateCardPositions(sp, st, elapsed);
            }
            return;
        }

        // ── 腾空阶段 ──
        if (elapsed >= t.prepTicks + t.jumpTicks && elapsed < t.kickStartTicks) {
            // DECADE：卡片持续跟随更新
            if (t == KickType.DECADE && st.cardsSpawned) {
                updateCardPositions(sp, st, elapsed);
            }
            return;
        }

        // ── Kick 阶段 ──
        if (elapsed >= t.kickStartTicks) {
            if (st.finished) return;
            st.kickTick = elapsed - t.kickStartTicks;

            // 亚极陀闪耀形态：生成一次标志
            if (t == KickType.AGITO_SHINING && !st.shiningLogoSpawned) {
                if (AgitoRiderKickModule.spawnShiningLogo(sp)) {
                    st.shiningLogoSpawned = true;
                }
            }

            // DECADE：进入踢击阶段即启用卡片碰撞检测
            if (t == KickType.DECADE && !st.cardsEnabled) {
                st.cardsEnabled = true;
                for (DecadeCardEntity card : st.cardEntities) {
                    if (card != null && card.isAlive()) {
                        card.setCanBreak(true);
                    }
                }
                // 启用时给一个小幅向上的速度
                Vec3 v = sp.getDeltaMovement();
                sp.setDeltaMovement(v.x, 0.3, v.z);
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 踢击开始，10张卡牌启用穿过判定",
                        sp.getName().getString());
            }

            // DECADE：检测卡片碎卡状态
            if (t == KickType.DECADE && st.cardsSpawned) {
                int currentBroken = 0;
                for (DecadeCardEntity card : st.cardEntities) {
                    if (card.isBroken() || !card.isAlive()) currentBroken++;
                }
                st.cardsBroken = currentBroken;
            }

            if (st.kickTick == 0 || !t.singleHit) {
                // 首次或非单次命中：正常执行
                tickKick(sp, st);
            }

            // 动画持续时间结束
            if (st.kickTick >= t.kickDurationTicks) {
                if (!st.finished) {
                    endKick(sp);
                }
            }
            return;
        }
    }

    /**
     * Does hit detection and then the dash for one kick tick. Faiz and Agito targets are damaged
     * once per kick, while the default branch damages every target in range on each kick tick.
     */
    private static void tickKick(ServerPlayer sp, KickState st) {
        // 甲斗：不施加冲刺速度，落地即结束
        if (st.type == KickType.KABUTO) {
            // KABUTO ends on touching the ground from its second kick tick on, with no hit
            // detection or dash.
            if (sp.onGround() && st.kickTick > 0) {
                endKick(sp);
            }
            return;
        }

        ServerLevel level = sp.level() instanceof ServerLevel sl ? sl : null;

        // 多目标命中
        if (level != null) {
            // The player's box is grown by 2.5 blocks on every side, so the hit area is about 5.6
            // × 6.8 × 5.6 for a standing player.
            AABB aabb = sp.getBoundingBox().inflate(AOE_RADIUS);
            // Excludes the kicker, dead entities, creative players and any entity whose class
            // lives in KRC's vehicles package.
            List<LivingEntity> targets = level.getEntitiesOfClass(
                    LivingEntity.class, aabb,
                    e -> e != sp
                            && e.isAlive()
                            && !(e instanceof Player pp && pp.isCreative())
                            && !e.getClass().getName().startsWith("com.kelco.kamenridercraft.entity.vehicles."));

            // 根据累积碎卡数计算伤害倍率（仅 DECADE）
            float speedBonus = 1.0f;
            if (st.type == KickType.DECADE) {
                speedBonus = Math.min(
                        1.0f + st.cardsBroken * CARD_DAMAGE_PER_BROKEN,
                        MAX_CARD_DAMAGE_MULTIPLIER
                );
            }

            for (var t : targets) {
                // The Faiz hit sound and drill trigger repeat every tick while a target is in
                // range, but damage is dealt once per target; the first hit starts the symbol
                // timer.
                if (st.type == KickType.FAIZ) {
                    // 555：命中音效
                    level.playSound(null, t.getX(), t.getY(), t.getZ(),
                            SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0f, 1.0f);

                    // 深红电钻感应：Kick 命中实体时触发该实体上的电钻
                    triggerDrillOnHit(level, sp, t);

                    if (!st.hitTargets.contains(t)) {
                        st.hitTargets.add(t);
                        if (st.hitDir == null) {
                            st.hitDir = sp.getLookAngle().normalize();
                            st.hitTick = sp.tickCount;
                        }
                        kickHit(sp, t, speedBonus);
                    }
                } else if (st.type == KickType.AGITO || st.type == KickType.AGITO_SILENT
                        || st.type == KickType.AGITO_SHINING) {
                    // 亚极陀：单次命中去重（无爆炸与爆炸粒子）
                    if (!st.hitTargets.contains(t)) {
                        st.hitTargets.add(t);

                        // 命中音效
                        level.playSound(null, t.getX(), t.getY(), t.getZ(),
                                SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0f, 1.0f);

                        kickHit(sp, t, speedBonus);

                        // 移除 kickHit 可能挂上的爆炸效果
                        t.removeEffect(EffectCore.EXPLODE);

                        AgitoRiderKickModule.onKickHit(sp, t, st.type == KickType.AGITO_SHINING);
                        // 闪耀形态：在目标处触发标志
                        if (st.type == KickType.AGITO_SHINING) {
                            AgitoRiderKickModule.triggerShiningLogo(level, t);
                        }
                    }
                } else {
                    // DECADE 及其他
                    level.explode(null, t.getX(), t.getY(), t.getZ(), 0.0f, Level.ExplosionInteraction.NONE);
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                            t.getX(), t.getY(), t.getZ(), 30, 0.2, 0.3, 0.2, 1.0);
                    level.playSound(null, t.getX(), t.getY(), t.getZ(),
                            SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0f, 1.0f);
                    kickHit(sp, t, speedBonus);
                }
            }
        }

        // 小跳类型不施加冲刺速度
        if (st.type.smallJump) return;
        // DECADE's first kick tick keeps the small upward boost given when its cards are enabled;
        // the dash starts on the next tick.
        if (st.type == KickType.DECADE && st.kickTick == 0) return;

        // 飞身：每 tick 强制沿朝向冲刺并下压
        Vec3 look = sp.getLookAngle();
        // DECADE 使用更强的下压力量
        double downSpeed = st.type == KickType.DECADE ? -0.8 : DASH_DOWN;
        sp.setDeltaMovement(look.x * DASH_FORWARD, downSpeed, look.z * DASH_FORWARD);
        sp.hurtMarked = true;

        // 落地结束（需达到最少 kick 帧数，避免刚开始即结束）
        int minTicks = st.type == KickType.DECADE ? 4 : 1;
        if (sp.onGround() && st.kickTick >= minTicks) {
            endKick(sp);
        }
    }

    /** 动画结束时调用：有进行中的深红运动符号时延后移除 KickState，否则立即移除。 */
    private static void endKick(ServerPlayer sp) {
        // 广播停止动画
        Level level = sp.level();
        // Every player in the dimension is told to stop this player's animation, mirroring
        // sendAnimation.
        if (level instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl, new StopPlayerAnimationPacket(sp.getId()));
        }

        // 555：命中符号仍在持续时只标记结束，延后移除 KickState
        KickState endState = ACTIVE.get(sp.getUUID());
        // Faiz keeps its state (marked finished) while a symbol with living targets is within its
        // duration; tick removes it later. Cards are cleared in both branches.
        if (endState != null && endState.type == KickType.FAIZ && endState.hitDir != null
                && !endState.hitTargets.isEmpty()
                && sp.tickCount - endState.hitTick < HenshinConfig.getFaizSymbolDurationTicks()) {
            endState.finished = true;
            clearCards(endState);
            GenericHenshinMod.LOGGER.info(
                    "DecadeKickController: {} 骑士踢结束，∅符号持续中，延迟移除KickState",
                    sp.getName().getString());
        } else {
            // 立即清除所有卡片并移除 state
            if (endState != null) {
                clearCards(endState);
            }
            ACTIVE.remove(sp.getUUID());
            GenericHenshinMod.LOGGER.info(
                    "DecadeKickController: {} 骑士踢结束（能量不返还）",
                    sp.getName().getString());
        }
    }

    // ── 卡片生成方法 ──────────────────────────────────────────────────

    /** 前摇阶段：在身体正前方逐张生成卡片（跟随视角水平方向）。 */
    private static void spawnPrepCard(ServerPlayer sp, KickState st) {
        // Nothing is spawned outside a server level, and the counter is not advanced in that case.
        if (!(sp.level() instanceof ServerLevel sl)) return;

        int i = st.prepCardsSpawned;
        // 跟随视角正前方水平排列，每张间隔 1.0
        Vec3 lookDir = sp.getLookAngle();
        Vec3 horizontalDir = new Vec3(lookDir.x, 0, lookDir.z).normalize();
        // With spacing 1.0 the three prep cards sit 1, 2 and 3 blocks ahead of the player.
        double dist = CARD_START_DIST + i * CARD_SPACING;

        Vec3 targetPos = sp.position().add(
            horizontalDir.x * dist,
            -0.75,  // 身体下半部
            horizontalDir.z * dist
        );

        DecadeCardEntity card = GenericHenshinMod.DECADE_CARD.get().create(sl);
        if (card != null) {
            card.setOwner(sp.getUUID());
            card.setCardIndex(i);
            card.setIsPrepCard(true);
            // Yaw is turned 180° so the card faces back toward the player.
            card.moveTo(targetPos.x, targetPos.y, targetPos.z,
                sp.getYRot() + 180.0F, sp.getXRot());
            sl.addFreshEntity(card);
            st.cardEntities.add(card);
            st.cardsSpawned = true;
            card.spawnRoyalEffects(sl);
        }

        // Advanced even if entity creation failed, so a failed card is not retried; cardsSpawned
        // is only set on success.
        st.prepCardsSpawned++;
        GenericHenshinMod.LOGGER.info(
                "DecadeKickController: {} 前摇卡#{}生成（胸部高度，水平排列，帝王剑效果）",
                sp.getName().getString(), i);
    }

    /** 腾空阶段：沿冲刺方向生成过渡卡片。 */
    private static void spawnTransitionCard(ServerPlayer sp, KickState st) {
        if (!(sp.level() instanceof ServerLevel sl)) return;

        // Transition cards take indices 3 onward, after the three prep cards.
        int i = 3 + st.transitionCardsSpawned;

        // 按冲刺方向排列（视角水平方向 + 下压）
        Vec3 lookDir = sp.getLookAngle();
        // The dash direction is (look.x × 1.6, -0.8, look.z × 1.6) normalised; looking level this
        // is about 0.894 along the view and 0.447 downward.
        st.dashDir = new Vec3(lookDir.x * DASH_FORWARD, DASH_DOWN * 1.6, lookDir.z * DASH_FORWARD).normalize();
        // For index 9 the distance is 10, so a card sits about 8.9 blocks ahead and 4.5 blocks
        // below the start height.
        double dist = CARD_START_DIST + i * CARD_SPACING;
        double startY = sp.getY() - 0.75;
        Vec3 targetPos = new Vec3(
            sp.getX() + st.dashDir.x * dist,
            startY + st.dashDir.y * dist,
            sp.getZ() + st.dashDir.z * dist
        );

        DecadeCardEntity card = GenericHenshinMod.DECADE_CARD.get().create(sl);
        if (card != null) {
            card.setOwner(sp.getUUID());
            card.setCardIndex(i);
            card.setIsPrepCard(false);
            float[] angles = calcCardAngleFromVelocity(sp);
            card.moveTo(targetPos.x, targetPos.y, targetPos.z, angles[0], angles[1]);
            sl.addFreshEntity(card);
            st.cardEntities.add(card);
            st.cardsSpawned = true;
        }

        st.transitionCardsSpawned++;
    }

    // ── 深红电钻感应方法 ──────────────────────────────────────────────────

    /** 深红电钻命中检测：Kick 命中实体时，触发锁定该实体的深红电钻。 */
    private static void triggerDrillOnHit(ServerLevel sl, ServerPlayer sp, LivingEntity hitEntity) {
        // 查找属于该玩家、锁定命中实体且尚未触发的电钻
        List<DeepRedDrillEntity> drills =
            sl.getEntitiesOfClass(
                DeepRedDrillEntity.class,
                hitEntity.getBoundingBox().inflate(2.0),
                d -> d.isAlive()
                    && sp.getUUID().equals(d.getOwnerUUID())
                    && hitEntity.getUUID().equals(d.getTargetUUID())
                    && !d.isTriggered()
            );
        for (var drill : drills) {
            drill.onKickHit(sl, sp);
        }
    }

    // ── 卡片清除与位置 ──────────────────────────────────────────────────

    /** 清除所有已生成的卡片。 */
    private static void clearCards(KickState st) {
        // Safe to call on a null state or one that never spawned cards; afterwards the list is
        // empty, so repeated calls are no-ops.
        if (st == null || st.cardEntities.isEmpty()) return;
        for (DecadeCardEntity card : st.cardEntities) {
            if (card != null && card.isAlive()) {
                card.discard();
            }
        }
        st.cardEntities.clear();
    }

    /** 更新卡片位置：沿冲刺方向排列，起跳阶段逐渐下移。 */
    private static void updateCardPositions(ServerPlayer sp, KickState st, int elapsed) {
        Vec3 lookDir = sp.getLookAngle();
        st.dashDir = new Vec3(lookDir.x * DASH_FORWARD, DASH_DOWN * 1.6, lookDir.z * DASH_FORWARD).normalize();
        float[] angles = calcCardAngleFromVelocity(sp);
        float cardYaw = angles[0];
        float cardPitch = angles[1];
        // 前摇卡需要面向玩家背后
        float backYaw = sp.getYRot() + 180.0F;

        double fallProgress = 1.0;

        // 起跳阶段：下落进度
        if (elapsed >= st.type.prepTicks && elapsed < st.type.prepTicks + st.type.jumpTicks) {
            // Rises from 0 to 1 across the jump; for DECADE at elapsed 48 it is 0.5, putting the
            // cards 1.25 below the player's feet before the dash offset, and 1.75 below outside
            // the jump.
            fallProgress = (double)(elapsed - st.type.prepTicks) / st.type.jumpTicks;
        }

        for (DecadeCardEntity card : st.cardEntities) {
            if (card == null || !card.isAlive() || card.isBroken()) continue;

            int i = card.getCardIndex();
            double dist = CARD_START_DIST + i * CARD_SPACING;
            double startY = sp.getY() - 0.75;
            double endY = sp.getY() - 1.75;

            double y = startY + (endY - startY) * fallProgress;
            // 前摇卡（前3张）使用背后朝向，过渡卡使用速度朝向
            float usePitch = i < 3 ? sp.getXRot() : cardPitch;
            card.moveTo(
                sp.getX() + st.dashDir.x * dist,
                y + st.dashDir.y * dist,
                sp.getZ() + st.dashDir.z * dist,
                i < 3 ? backYaw : cardYaw,
                usePitch
            );
        }
    }

    /**
     * 根据实体当前速度向量计算 yaw 和 pitch（度）。
     * MC pitch：正值=朝下，负值=朝上；MC yaw：0=南(+Z)，90=西(-X)，180=北(-Z)
     */
    private static float[] calcCardAngleFromVelocity(Player player) {
        Vec3 vel = player.getDeltaMovement();
        double speed = vel.length();
        if (speed < 0.1) {
            // 速度接近零时回退到冲刺方向
            Vec3 look = player.getLookAngle();
            vel = new Vec3(look.x * DASH_FORWARD, DASH_DOWN * 1.6, look.z * DASH_FORWARD);
            speed = vel.length();
        }
        double nx = vel.x / speed;
        double ny = vel.y / speed;
        float yaw = (float) Math.toDegrees(Math.atan2(nx, -(vel.z / speed)));
        float pitch = (float) Math.toDegrees(Math.asin(ny));
        return new float[]{yaw, pitch};
    }



    /** 单次命中处理：伤害 = (5 + 下落距离 + 药水加成) × speedBonus，目标低血量时挂上爆炸效果。 */
    private static void kickHit(ServerPlayer sp, LivingEntity target, float speedBonus) {
        // 基础伤害：5 + 下落距离
        float baseDmg = 5.0f + sp.fallDistance;
        // Reset after reading, so later hits in the same kick, including the per-tick DECADE hits,
        // no longer get the fall bonus.
        sp.resetFallDistance();

        // 击退
        target.push(sp.getLookAngle().scale(1.5));
        sp.hurtMarked = true;

        // KRC 拳击效果
        if (sp.hasEffect(EffectCore.PUNCH)) {
            baseDmg += sp.getEffect(EffectCore.PUNCH).getAmplifier() + 1;
        }
        // 力量药水
        if (sp.hasEffect(MobEffects.DAMAGE_BOOST)) {
            baseDmg += (sp.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
        }
        // 使用 KRC 的骑士踢伤害类型
        var registry = sp.registryAccess();
        // Looks up KRC's rider-kick damage type in the registry and throws if it is not
        // registered.
        var holder = registry.lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(RiderDamageTypes.RIDER_KICK);
        target.hurt(new DamageSource(holder, sp, sp, sp.position()), baseDmg * speedBonus);

        if (sp.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.EXPLOSION,
                    sp.getX(), sp.getY() + 0.5, sp.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }

        // 目标血量低于 1/3 时记录施放者并挂上爆炸效果
        if (target.getHealth() < target.getMaxHealth() / 3f) {
            ExplodeCasterRegistry.put(target.getUUID(), sp.getUUID());
            target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
        }
    }

    public static boolean isActive(UUID u) { return ACTIVE.containsKey(u); }
    /**
     * Drops cards and state without sending the stop-animation packet that endKick sends.
     */
    public static void clear(UUID u) {
        KickState st = ACTIVE.get(u);
        if (st != null) clearCards(st);
        ACTIVE.remove(u);
    }

    // ── 内部工具 ──────────────────────────────────────────────────────────

    /** 取玩家当前形态 ID：先取腰带槽位中第一个非基础形态项，
     *  兜底按上次记录的形态，再兜底用腰带基础形态。 */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        List<String> baseIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        for (int i = 0; i < 6; i++) {
            try {
                String id = KrcCompat.getFormItemId(belt, i);
                if (id == null || id.isEmpty()) continue;
                if (baseIds.contains(id)) continue;
                return id;
            } catch (Throwable ignored) {}
        }
        String serial = KrcCompat.ensureBeltSerial(belt);
        String remembered = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (remembered != null && !remembered.isEmpty()) return remembered;
        return baseIds.isEmpty() ? "" : baseIds.get(0);
    }


    /**
     * Writes the base value of KRC's ability-meter attribute; nothing happens if the entity lacks
     * that attribute.
     */
    private static void setAbilityMeter(LivingEntity ent, double value) {
        AttributeInstance inst = ent.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (inst != null) inst.setBaseValue(value);
    }

    private static void sendAnimation(ServerPlayer player, String animName) {
        // Only a server level can broadcast; the packet carries the entity id and animation name
        // to every player in the dimension.
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl, new PlayerAnimationPacket(player.getId(), animName));
        }
    }

    /**
     * 直接触发 KRC 原版 kabuto_kick。
     * 失败时记日志，不走任何备援。
     */
    private static boolean useNativeKabutoKick(ServerPlayer player, String curForm) {
        try {
            // KRC 技能进行中就别重复触发，直接吞掉即可（不 return false）
            int tick = KrcCompat.getAbilityTick(player);
            if (tick > 0) {
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: kabuto_kick 跳过（KRC 技能进行中 tick={}）", tick);
                return true;
            }
            boolean ok = KrcCompat.triggerAbility(player, "kabuto_kick");
            if (ok) {
                playKabutoKickSound(player);
                GenericHenshinMod.LOGGER.info(
                        "DecadeKickController: {} 已触发 KRC 原版 kabuto_kick (formId={})",
                        player.getName().getString(), curForm);
                return true;
            }
            GenericHenshinMod.LOGGER.warn(
                    "DecadeKickController: kabuto_kick 触发失败（KRC 拒绝：能量不足/冷却中/未变身）formId={}",
                    curForm);
            return false;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn(
                    "DecadeKickController: kabuto_kick 异常: {}", t.toString());
            return false;
        }
    }

    /**
     * 在骑士位置播放甲斗踢音效。
     * 使用 SoundEvent.createVariableRangeEvent 支持范围衰减。
     */
    private static void playKabutoKickSound(ServerPlayer player) {
        // Failures are logged and swallowed so a sound problem never affects the kick result.
        try {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvent.createVariableRangeEvent(KABUTO_KICK_SOUND),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn(
                    "DecadeKickController: 甲斗踢音效播放失败: {}", t.toString());
        }
    }


    /**
     * 触发 KRC 原版骑士踢技能。
     */
    private static boolean useNativeKick(ServerPlayer player, String abilityId, String riderLower) {
        if (KrcCompat.getAbilityTick(player) > 0) return true;
        boolean ok = KrcCompat.triggerAbility(player, abilityId);
        if (ok) {
            GenericHenshinMod.LOGGER.info(
                    "DecadeKickController: {} switch KRC native {} (formId={})",
                    player.getName().getString(), abilityId, riderLower);
        } else {
            GenericHenshinMod.LOGGER.warn(
                    "DecadeKickController: {} trigger failed formId={}", abilityId, riderLower);
        }
        return ok;
    }

    /**
     * 其他骑士腰带：走 KRC 原版骑士踢或自定义原生踢。
     * 甲斗腰带单独走 useNativeKabutoKick，不在此处理。
     */
    private static boolean tryKickNative(ServerPlayer player, String riderLower) {
        // 已有专属踢的骑士不走原版
        if (riderLower.contains("agito"))     return false;
        if (riderLower.contains("blade") && !riderLower.contains("blades")) return false;
        if (riderLower.contains("faiz"))      return false;
        // 甲斗走 useNativeKabutoKick
        if (riderLower.contains("kabuto"))    return false;
        // 空我走 KuugaKickController
        if (riderLower.contains("kuuga"))     return false;

        // Amazons
        if (riderLower.contains("amazons"))
            return useNativeKick(player, "rider_kick", riderLower);
        // Kiva
        if (riderLower.contains("kiva"))
            return useNativeKick(player, "kiva_kick", riderLower);
        // Wizard：扣能后启动原生踢
        if (riderLower.contains("wizard")) {
            // The meter is charged before startKick, and this path sets no cooldown, so a kick
            // still running is handled here before anything is charged.
            if (KrcCompat.getAbilityTick(player) > 0) return true;
            // A failed charge returns false before any kick is started.
            if (!AbilityMeterService.consume(player, ENERGY_COST, "DecadeKick", "wizard kick")) return false;
            return NativeKickStarter.startKick(player, "wizard_kick_flame");
        }
        // W：扣能后启动原生踢
        if (riderLower.contains("cyclone") || riderLower.contains("joker")
                || riderLower.contains("w_card") || riderLower.contains("w_cyclone")
                || riderLower.contains("w_joker")) {
            if (KrcCompat.getAbilityTick(player) > 0) return true;
            if (!AbilityMeterService.consume(player, ENERGY_COST, "DecadeKick", "joker kick")) return false;
            return NativeKickStarter.startKick(player, "joker_memory_kick");
        }
        // 帝骑（含 k_touch）与空名不在此处理，其余一律用 KRC 原版骑士踢
        if (riderLower.contains("decade") || riderLower.contains("k_touch")) return false;
        if (riderLower.isEmpty()) return false;

        return useNativeKick(player, "rider_kick", riderLower);
    }

}
