/*
 * Gives players in the blade form two abilities: a slash wave when their sword lands a hit or
 * swings at air, and a delayed stab area attack on a MightyCombat first hit. install registers the
 * damage listener and the first-hit hook, and both paths end in tryBladeSlash or tryBladeStab.
 * Each ability first passes checkAndConsume, which keeps its own per-player cooldown map but draws
 * on the shared ability meter. The stab runs in two server-side delayed stages: after 4 ticks it
 * slows the targets in range, and 12 ticks later it deals magic damage to them.
 */
package com.example.generichenshin.blade.combat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.blade.combat.entity.BladeSlashWaveEntity;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.service.AbilityMeterService;
import com.example.generichenshin.service.DelayedTaskService;
import com.example.generichenshin.service.MightyCombatService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.joml.Vector3f;

/**
 * 剑形态专属战斗能力。
 * <ul>
 *   <li>持剑命中或空挥 → 释放斩击波</li>
 *   <li>MightyCombat 首击 → 前方 3 格刺击 · 减速 · 延迟魔法伤害</li>
 *   <li>能量条扣除：各 75 · 冷却：各 30 秒（600 gt）</li>
 * </ul>
 */
@SuppressWarnings("unused")
public final class BladeCombatSkillModule {

    // 减速效果
    private static final int SLOW_TICKS = 60;      // 3 秒
    /**
     * Amplifier is zero-based, so 2 gives level III slowness; SLOW_TICKS / 5 also sets the stab's
     * second delay of 12 ticks.
     */
    private static final int SLOW_AMPLIFIER = 2;  // 减速 III

    // 电击冲击回退粒子尺寸
    private static final float SHOCK_SIZE = 0.8f;

    // 回退粒子：原版 dust 粒子 DustParticleOptions
    private static final Vector3f TRAIL_BLUE = new Vector3f(0.25f, 0.55f, 1.0f);   // 电蓝
    /**
     * Dust colours are RGB components in the 0 to 1 range; tier 0 uses blue and higher tiers use
     * gold, only when the spark particle lookup fails.
     */
    private static final Vector3f TRAIL_GOLD = new Vector3f(1.0f, 0.82f, 0.20f);   // 电金
    /**
     * Dust size for the four trail points; the shock, cluster and burst fallbacks use their own
     * sizes.
     */
    private static final float TRAIL_DUST_SIZE = 0.6f;



    // 刺击参数
    private static final double STAB_DIST = 3.0;      // 3 格
    /**
     * Ticks between casting the stab and the hit check; the hit box centre is fixed at cast time,
     * so targets are taken from where the player aimed, not from where the player is 4 ticks
     * later.
     */
    private static final int STAB_HIT_DELAY = 4;    // 延迟 4 gt
    /**
     * Half the side of the hit cube, so the box spans 6 blocks on each axis around the centre.
     */
    private static final double STAB_HIT_RADIUS = 3.0;  // 命中判定半径

    // 能量 & 冷却
    private static final int ENERGY_COST = 75;
    /**
     * Written as now + 600 game ticks into the branch's map only after the energy is paid, so
     * slash and stab cool down independently.
     */
    private static final int COOLDOWN_TICKS = 600;  // 30 秒

    // 伤害
    private static final int SLASH_MAGIC_DAMAGE = 15;   // 斩击
    private static final int STAB_MAGIC_DAMAGE = 10;  // 刺击

    // 延迟爆炸标记
    private static final int EXPLODE_POWER = 3;      // 普通爆炸威力
    private static final int EXPLODE_DELAY_TICKS = 40;     // 2 秒延迟

    // 音效
    private static final ResourceLocation SLASH_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_card_loading");  // 剑形态挥击
    private static final ResourceLocation STAB_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_card_loading");  // 剑形态刺击

    // 冷却
    private static final Map<UUID, Long> SLASH_CD = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID with the game tick until which that player's stab stays locked;
     * concurrent maps let these be read from delayed tasks as well.
     */
    private static final Map<UUID, Long> STAB_CD = new ConcurrentHashMap<>();

    /**
     * Set before registering, so a second install call returns early and the listener and hook are
     * not registered twice.
     */
    private static volatile boolean installed = false;

    private BladeCombatSkillModule() {}

    /** main 模块调用入口（幂等）. */
    public static void install() {
        // Only repeat calls stop here; the first call goes on to register both entry points.
        if (installed) return;
        installed = true;
        // Registering the class object subscribes its static @SubscribeEvent methods, here
        // onAttackHit.
        NeoForge.EVENT_BUS.register(BladeCombatSkillModule.class);
        // The first-hit path needs this call on top of the event bus registration, because it is
        // driven by MightyCombatService rather than by an event.
        MightyCombatFirstHitHook.install();
    }

    /**
     * MightyCombat 首击回调 → 刺击。
     * 调用 {@link BladeCombatSkillModule#tryBladeStab(ServerPlayer)}。
     */
    private static final class MightyCombatFirstHitHook implements CombatHitHook {
        /**
         * A single shared instance is handed to the service, so the hook is registered once per
         * install.
         */
        private static final MightyCombatFirstHitHook INSTANCE = new MightyCombatFirstHitHook();
        static void install() { MightyCombatService.registerCombatHitHook(INSTANCE); }

        /**
         * Only the form is checked here, not the held item, so the stab can fire without a blade
         * sword in hand.
         */
        @Override
        public void onCombatFirstHit(ServerPlayer sp) {
            if (!isBladeForm(sp)) return;
            tryBladeStab(sp);
        }
    }

    // ============================================================
    // 触发点：持剑命中 / 空挥 → 斩击波
    // ============================================================

    @SubscribeEvent
    public static void onAttackHit(LivingDamageEvent.Post event) {
        // Post fires after the damage has been applied, so the slash follows a hit that went
        // through.
        Entity src = event.getSource().getEntity();
        // 来源实体不是玩家时，改看直接来源实体
        if (!(src instanceof ServerPlayer)) {
            // Covers sources whose owning entity is not a server player but whose direct entity is
            // one.
            src = event.getSource().getDirectEntity();
        }
        if (!(src instanceof ServerPlayer player)) return;
        // Form, then main-hand weapon, must both match; any other damage a player deals is
        // ignored.
        if (!isBladeForm(player)) return;

        // 检查主手是否为 blayrouzer / kingrouzer
        ItemStack weapon = player.getMainHandItem();
        if (!isBladeSword(weapon)) return;

        // 命中即触发斩击
        tryBladeSlash(player);
    }

    /**
     * 空挥剑触发斩击。
     */
    public static boolean handleEmptySlash(ServerPlayer player) {
        // Returns true once form and sword match, even if tryBladeSlash then rejects the slash for
        // cooldown or energy.
        if (!isBladeForm(player)) return false;
        if (!isBladeSword(player.getMainHandItem())) return false;
        tryBladeSlash(player);
        return true;
    }

    // ============================================================
    // 形态 / 武器判定
    // ============================================================

    /** 剑形态判定 — 通过 KRC 腰带。 */
    public static boolean isBladeForm(ServerPlayer player) {
        // Any failure of KrcCompat setup, or a player who is not transformed, means not blade
        // form.
        if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Only a belt item in the feet slot is inspected, since the rider name comes from that
        // item.
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String mainName = KrcCompat.getRiderName(belt.getItem());
        if (mainName == null) return false;
        // Example: a name of "Blade" lowercases to "blade" and passes, while any name containing
        // "blades" is rejected even though it also contains "blade".
        String mainLower = mainName.toLowerCase();
        // 名称需含 blade 且不含 blades
        if (!mainLower.contains("blade") || mainLower.contains("blades")) return false;
        // 排除 v_buckle_ 腰带
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(belt.getItem());
        // A belt with no registry key is accepted; only paths starting with v_buckle_ are
        // rejected.
        return key == null || !key.getPath().startsWith("v_buckle_");
    }

    /**
     * 是否拿着 blayrouzer / kingrouzer。
     * 通过 KRC 物品注册表直接比对。
     */
    public static boolean isBladeSword(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item it = stack.getItem();
        // Both items are looked up in the registry on every call; the empty-stack guard above
        // keeps a defaulted lookup of a missing id from matching an empty hand.
        return it == krcItem("blayrouzer") || it == krcItem("kingrouzer");
    }

    /**
     * Resolves an item by path in the kamenridercraft namespace through the global item registry.
     */
    private static Item krcItem(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
    }

    /** 形态分级 · 0 = 基础形态 · 1 = 强化形态. */
    public static int formTier(ServerPlayer player) {
        // Any exception from the compat layer falls through to tier 0, so a failure counts as the
        // base form.
        try {
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return 0;
            // Reads the belt's form item at slot index 1 through KrcCompat; no item there means
            // tier 0.
            Item stateItem = KrcCompat.getFormItem(belt, 1);
            if (stateItem == null) return 0;
            ResourceLocation rl = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stateItem);
            if (rl == null) return 0;
            // The tier depends only on the exact registry path of that form item; any path outside
            // the five listed gives 0.
            String path = rl.getPath();
            // Eagle Fusion / Caucasus / Jack / King → 1
            if (path.equals("fusion_eagle") || path.equals("evolution_caucasus")
                    || path.equals("silver_evolution_caucasus")
                    || path.equals("blade_jack_card") || path.equals("blade_king_card")) return 1;
        } catch (Throwable ignored) {}
        return 0;
    }


    /**
     * Cooldown and energy are checked first, so a rejected call plays no sound and spawns no wave.
     */
    public static void tryBladeSlash(ServerPlayer player) {
        if (!checkAndConsume(player, SLASH_CD, "slash")) return;
        GenericHenshinMod.LOGGER.info("BladeCombat: slash triggered by {}", player.getName().getString());
        playSound(player, SLASH_SOUND);
        int tier = formTier(player);
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        // The wave gets the caster, the current look direction and the tier, and that entity's own
        // code drives its movement and hits.
        level.addFreshEntity(new BladeSlashWaveEntity(
                GenericHenshinMod.BLADE_SLASH_WAVE.get(),
                level, player, look, tier));
    }

    // ============================================================
    // 调用入口：近身刺击
    // ============================================================

    /**
     * MightyCombat 首击时调用 · 玩家前方 3 格判定 ·
     * 延迟 {@link #STAB_HIT_DELAY} gt 后对范围内非玩家生物施加减速 III（3 秒），
     * 再延迟 12 gt 造成魔法伤害。
     */
    public static void tryBladeStab(ServerPlayer player) {
        // A rejected call returns before any particles or delayed tasks, so only paid stabs
        // schedule work.
        if (!checkAndConsume(player, STAB_CD, "stab")) return;
        GenericHenshinMod.LOGGER.info("BladeCombat: stab triggered by {}", player.getName().getString());
        playSound(player, STAB_SOUND);

        int tier = formTier(player);
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        // Starts a quarter block below eye height at the player's feet position; only the
        // horizontal parts of the look vector are used afterwards, so the height stays the same.
        Vec3 start = player.position().add(0, player.getEyeHeight() - 0.25, 0);

        // 判定中心 · 玩家前方水平 3 格处
        Vec3 centre = start.add(look.x * STAB_DIST, 0, look.z * STAB_DIST);

        // 4 段电击轨迹 + 1.4 格处电击冲击
        for (int i = 1; i <= 4; i++) {
            // With STAB_DIST 3 the trail points fall at t = 0.6, 1.2, 1.8 and 2.4; looking steeply
            // up or down shortens them because look.x and look.z shrink.
            double t = i * STAB_DIST / 5.0;
            Vec3 trailPos = start.add(look.x * t, 0, look.z * t);
            spawnSparkTrail(level, trailPos, tier);
        }
        // The shock burst sits 1.4 blocks out along the same horizontal direction as the trail.
        spawnSparkShock(level, start.add(look.x * 1.4, 0, look.z * 1.4), tier);

        // 服务器端延迟 4 gt 后命中判定
        DelayedTaskService.schedule(level.getServer(), STAB_HIT_DELAY, () -> {
            // Skips the whole hit if the caster has died or been removed during the 4-tick wait.
            if (player.isRemoved() || !player.isAlive()) return;
            AABB hitBox = new AABB(
                    centre.x - STAB_HIT_RADIUS, centre.y - STAB_HIT_RADIUS, centre.z - STAB_HIT_RADIUS,
                    centre.x + STAB_HIT_RADIUS, centre.y + STAB_HIT_RADIUS, centre.z + STAB_HIT_RADIUS);
            // Players, armor stands, dead entities and anything immune to magic damage are
            // filtered out, and the caster is excluded as the "except" entity.
            List<Entity> targets = player.serverLevel().getEntities(player, hitBox,
                    e -> e instanceof LivingEntity le && le.isAlive()
                            && !(le instanceof ArmorStand)
                            && !(le instanceof Player)
                            // 跳过对魔法伤害免疫的目标
                            && !le.isInvulnerableTo(player.damageSources().magic()));
            for (Entity e : targets) {
                // The cast is safe because the filter only admits LivingEntity instances.
                LivingEntity victim = (LivingEntity) e;
                // 减速 III 3 秒
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        SLOW_TICKS, SLOW_AMPLIFIER, false, true));
                // 簇击粒子
                spawnCluster(player.serverLevel(), victim, tier);
                // 再延迟 12 gt 造成魔法伤害
                final java.util.UUID victimUid = victim.getUUID();
                // The level is captured here so the second task looks up the victim in the same
                // level; a victim that has left it is not found and takes no damage.
                final ServerLevel lvl = player.serverLevel();
                // SLOW_TICKS / 5 = 60 / 5 = 12 ticks, so the damage lands 16 ticks after the cast
                // while the slowness is still active.
                DelayedTaskService.schedule(player.serverLevel().getServer(), SLOW_TICKS / 5, () -> {
                    if (player.isRemoved() || !player.isAlive()) return;
                    net.minecraft.world.entity.Entity ent = lvl.getEntity(victimUid);
                    if (!(ent instanceof LivingEntity tLe) || !tLe.isAlive()) return;
                    // Clearing the invulnerability timer keeps a recent hit from cancelling this
                    // damage.
                    tLe.invulnerableTime = 0;
                    // The result is used only in the debug log; the burst and the mark check run
                    // even when the hurt call deals nothing.
                    boolean ok = tLe.hurt(player.damageSources().magic(), STAB_MAGIC_DAMAGE);
                    spawnBurst(lvl, tLe, tier);
                    // Checked after the damage: with max health 30, health below 10 applies the
                    // mark for 40 ticks at amplifier 3.
                    if (tLe.getHealth() < tLe.getMaxHealth() / 3.0f) {
                        tLe.addEffect(new MobEffectInstance(
                                GenericHenshinMod.FAIZ_EXPLODE_MARK, EXPLODE_DELAY_TICKS, 3, false, true));
                    }
                    GenericHenshinMod.LOGGER.debug("BladeCombat: stab hit {} dmg {} dealt {} slowness3",
                            tLe.getName().getString(), STAB_MAGIC_DAMAGE, ok);
                });
            }
        });
    }

    // ============================================================
    // 工具方法
    // ============================================================

    /** 能量消耗 + 冷却检查；stab/slash 分开映射。 */
    @SuppressWarnings("unused")
    private static boolean checkAndConsume(ServerPlayer player, Map<UUID, Long> cdMap, String branch) {
        // The cooldown is compared against level game time, so it counts ticks of the player's
        // current level.
        long now = player.serverLevel().getGameTime();
        Long until = cdMap.get(player.getUUID());
        // Example: a paid call at tick 1000 stores 1600; a call at 1599 is rejected and one at
        // 1600 goes through.
        if (until != null && now < until) {
            GenericHenshinMod.LOGGER.info("BladeCombat: [energy] {} REJECT cooldown until={} now={}",
                    branch, until, now);
            return false;
        }
        // A failed energy draw returns false without setting the cooldown, so the player can retry
        // at once once energy is back.
        if (!AbilityMeterService.consume(player, ENERGY_COST, "BladeCombat", branch)) return false;
        // The cooldown starts only after the meter accepts the cost of 75.
        cdMap.put(player.getUUID(), now + COOLDOWN_TICKS);
        return true;
    }

    private static void playSound(ServerPlayer player, ResourceLocation id) {
        // A null player argument sends the sound to every nearby listener, the caster included;
        // the event is built from the id on each call.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(id),
                SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // ============================================================
    // 电气火花粒子 · 从注册表获取 · 不存在回退 dust
    // 基础形态：electric_spark  ·  其余形态：gold_spark
    // ============================================================

    /** 取 kamenridercraft 电气火花粒子。 */
    @SuppressWarnings("rawtypes")
    private static net.minecraft.core.particles.ParticleOptions krcSpark(int tier) {
        try {
            // Tier 0 picks the electric spark type and any other tier picks the gold spark type.
            String krc = (tier == 0) ? "electric_spark_particles" : "gold_spark_particles";
            net.minecraft.core.particles.ParticleType<?> krcPt =
                    net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.get(
                            ResourceLocation.fromNamespaceAndPath("kamenridercraft", krc));
            // A missing entry, or one equal to what the registry returns for a placeholder key,
            // counts as absent, and callers then use dust.
            if (krcPt == null
                    || krcPt == net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE
                            .get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "__dummy_missing__"))) {
                return null;
            }
            // The type is cast straight to options; if the cast throws, the catch below returns
            // null and the dust fallback is used.
            return (net.minecraft.core.particles.ParticleOptions) krcPt;
        } catch (Throwable ignored) { return null; }
    }

    /** 在指定位置播放 5 个火花粒子。 */
    private static void spawnSparkTrail(ServerLevel level, Vec3 pos, int tier) {
        net.minecraft.core.particles.ParticleOptions options = krcSpark(tier);
        if (options != null) {
            // Sends 5 particles spread 0.2 on each axis with zero speed; the dust branch repeats
            // the same count and spread.
            level.sendParticles(options, pos.x, pos.y, pos.z, 5, 0.2, 0.2, 0.2, 0.0);
        } else {
            level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, TRAIL_DUST_SIZE),
                    pos.x, pos.y, pos.z, 5, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /** 16 个火花粒子形成小型电击冲击。 */
    private static void spawnSparkShock(ServerLevel level, Vec3 centre, int tier) {
        net.minecraft.core.particles.ParticleOptions options = krcSpark(tier);
        if (options != null) {
            // Wider spread than the trail, 0.5 horizontally and 0.35 vertically, for the
            // 16-particle shock.
            level.sendParticles(options, centre.x, centre.y, centre.z, 16, 0.5, 0.35, 0.5, 0.0);
        } else {
            level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, SHOCK_SIZE),
                    centre.x, centre.y, centre.z, 16, 0.5, 0.35, 0.5, 0.0);
        }
    }

    /** 簇击：目标身体中部 18 个火花粒子 或 dust fallback。 */
    private static void spawnCluster(ServerLevel level, LivingEntity target, int tier) {
        net.minecraft.core.particles.ParticleOptions options = krcSpark(tier);
        double x = target.getX();
        // Centred at half the bounding-box height, so the particles sit mid-body on small and
        // large targets alike.
        double y = target.getY() + target.getBbHeight() * 0.5;
        double z = target.getZ();
        if (options != null) {
            level.sendParticles(options, x, y, z, 18, 0.1, 0.12, 0.1, 0.0);
        } else {
            level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, 0.9f),
                    x, y, z, 18, 0.1, 0.12, 0.1, 0.0);
        }
    }


    /** 爆击瞬间：就地电气簇爆。 */
    private static void spawnBurst(ServerLevel level, LivingEntity target, int tier) {
        net.minecraft.core.particles.ParticleOptions options = krcSpark(tier);
        double x = target.getX();
        double y = target.getY() + target.getBbHeight() * 0.5;
        double z = target.getZ();
        if (options != null) {
            // Two layers: 48 particles spread wide with speed 0.06, then 6 in a tight core with no
            // speed.
            level.sendParticles(options, x, y, z, 48, 0.9, 0.7, 0.9, 0.06);
            level.sendParticles(options, x, y, z, 6, 0.15, 0.15, 0.15, 0.0);
        } else {
            level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, 0.8f),
                    x, y, z, 48, 0.9, 0.7, 0.9, 0.06);
            // The dust fallback keeps both layers but uses a larger size, 1.2, for the core.
            level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, 1.2f),
                    x, y, z, 6, 0.15, 0.15, 0.15, 0.0);
        }
    }


}
