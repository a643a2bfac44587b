/*
 * Drives two sword and stab skills for a transformed player whose belt's rider name contains
 * "faiz". Damage events on a living entity, empty-swing packets and first-hit and first-punch
 * hooks from MightyCombatService all feed into trySlash or tryStab. Both go through
 * checkAndConsume, which keeps a separate per-player cooldown map for slash and for stab and
 * spends ability-meter energy. A slash spawns a wave entity. A stab draws particles, then uses
 * DelayedTaskService to slow nearby mobs after 4 ticks, hit them with magic damage 12 ticks after
 * that, and put an explode mark on any that drop below a third of max health. install must run
 * once before any of the event or hook paths are active.
 */
package com.example.generichenshin.faiz.combat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.api.FirstPunchHook;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.faiz.FaizKickParticles;
import com.example.generichenshin.faiz.combat.entity.FaizSlashWaveEntity;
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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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
 * All state is static: two cooldown maps keyed by player UUID and the install flag, shared by
 * every entry point.
 */
public final class FaizCombatSkillModule {

    // ---- 减速 ----
    private static final int   SLOW_TICKS    = 60;   // 3 秒
    /**
     * Amplifier 2 is the third level of Slowness, applied for SLOW_TICKS (60) ticks in the stab
     * follow-up.
     */
    private static final int   SLOW_AMPLIFIER = 2;     // 等级 3

    // ---- 粒子 ----
    private static final float SHOCK_SIZE    = 0.8f;
    /**
     * The same colour is used for both the shock burst and the stab trail; only the particle size
     * differs.
     */
    private static final Vector3f TRAIL_RED  = new Vector3f(1.0f, 0.13333334f, 0.13333334f);
    /**
     * The trail particles are smaller than the shock burst (SHOCK_SIZE 0.8).
     */
    private static final float  TRAIL_DUST_SIZE = 0.6f;

    // ---- 刺击 ----
    private static final double STAB_DIST      = 3.0;  // 3 米
    /**
     * This is the delay in server ticks before the stab area is searched, roughly 200 ms at 20
     * ticks per second.
     */
    private static final int    STAB_HIT_DELAY = 4;    // ~200ms @20tps
    /**
     * This is the half-width of the cube searched around the stab end point, so the search box is
     * 6 blocks on each side.
     */
    private static final double STAB_HIT_RADIUS   = 3.0;

    // ---- 冷却表（斩击 & 刺击各自独立）----
    private static final Map<UUID, Long> SLASH_CD = new ConcurrentHashMap<>();
    /**
     * The maps hold the game tick at which each player may next use the skill, and slash and stab
     * are kept apart so one never blocks the other. Entries are only ever overwritten, never
     * removed.
     */
    private static final Map<UUID, Long> STAB_CD  = new ConcurrentHashMap<>();

    /**
     * Repeated install calls return early once this is set, so the event class and the two hooks
     * register only once.
     */
    private static volatile boolean installed = false;

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private FaizCombatSkillModule() {
        /* prevent instantiation */
    }

    public static void install() {
        if (installed) {
            return;
        }

        installed = true;
        NeoForge.EVENT_BUS.register(FaizCombatSkillModule.class);
        MightyCombatFirstHitHook.install();
        MightyCombatFirstPunchHook.install();
    }

    /**
     * Each first combat hit reported by MightyCombatService becomes a stab attempt, which still
     * needs the form check, cooldown and energy.
     */
    private static final class MightyCombatFirstHitHook implements CombatHitHook {
        private static final MightyCombatFirstHitHook INSTANCE = new MightyCombatFirstHitHook();

        static void install() {
            MightyCombatService.registerCombatHitHook(INSTANCE);
        }

        @Override
        public void onCombatFirstHit(ServerPlayer player) {
            tryStab(player);
        }
    }

    /**
     * The first punch also triggers a stab, whether it is heavy or light.
     */
    private static final class MightyCombatFirstPunchHook implements FirstPunchHook {
        private static final MightyCombatFirstPunchHook INSTANCE = new MightyCombatFirstPunchHook();

        static void install() {
            MightyCombatService.registerFirstPunchHook(INSTANCE);
        }

        @Override
        public void onFirstPunch(ServerPlayer player, boolean heavy) {
            tryStab(player);
        }
    }

    // ================================================================== //
    //  斩击 — 攻击命中事件
    // ================================================================== //

    @SubscribeEvent
    public static void onAttackHit(LivingDamageEvent.Post event) {
        // The source's causing entity is used first, and the direct entity only when that is not a
        // server player. Either way, the damage counts only if one of them is a ServerPlayer.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof ServerPlayer)) {
            attacker = event.getSource().getDirectEntity();
        }
        if (!(attacker instanceof ServerPlayer p)) return;
        if (!(isFaizForm(p))) return;
        if (!isFaizSword(p.getMainHandItem())) return;
        trySlash(p);
    }

    /**
     * 处理空挥斩击包（玩家挥剑但无命中）。
     * 仅检查 Faiz 形态和剑，不做目标校验。
     */
    public static void handleEmptySlash(ServerPlayer player) {
        // Unlike onAttackHit there is no damaged entity here, so only the player's form and held
        // item decide whether the slash proceeds; each outcome is logged.
        if (!isFaizForm(player)) {
            GenericHenshinMod.LOGGER.info("FaizCombat: empty-slash received from {} but form check failed", player.getName().getString());
            return;
        }
        if (!isFaizSword(player.getMainHandItem())) {
            GenericHenshinMod.LOGGER.info("FaizCombat: empty-slash received from {} but no faiz sword", player.getName().getString());
            return;
        }
        GenericHenshinMod.LOGGER.info("FaizCombat: empty-slash received from {} (form ok, sword ok)", player.getName().getString());
        trySlash(player);
    }

    // ---- 形态 / 剑检测 ----

    private static boolean isFaizForm(ServerPlayer player) {
        // If KrcCompat cannot initialise or the player is not transformed, the form check fails
        // before the feet slot is read.
        if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String riderName = KrcCompat.getRiderName(belt.getItem());
        return riderName != null && riderName.toLowerCase().contains("faiz");
    }

    /**
     * This is public so other code can run the same held-item test. A null or empty stack returns
     * false at once.
     */
    public static boolean isFaizSword(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item == krcItem("faiz_edge")
                || item == krcItem("faiz_shot")
                || item == krcItem("faiz_blaster");
    }

    /**
     * The item is looked up by namespace and path each time it is needed. Because empty stacks are
     * rejected first, a name that is not registered cannot match a held item.
     */
    private static Item krcItem(String name) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("kamenridercraft", name);
        return BuiltInRegistries.ITEM.get(rl);
    }

    // ================================================================== //
    //  斩击
    // ================================================================== //

    public static void trySlash(ServerPlayer player) {
        // trySlash does not check form or sword itself; its two callers in this class do so before
        // calling it. If the cooldown or energy check fails, nothing is played or spawned.
        if (!checkAndConsume(player, SLASH_CD)) return;
        GenericHenshinMod.LOGGER.info("FaizCombat: slash triggered by {} (energy ok, cd ok)", player.getName().getString());
        playKickSound(player);
        ServerLevel level = player.serverLevel();
        level.addFreshEntity(new FaizSlashWaveEntity(GenericHenshinMod.FAIZ_SLASH_WAVE.get(), level, player, player.getLookAngle()));
    }

    // ================================================================== //
    //  刺击
    // ================================================================== //

    /** 公开入口，检查 Faiz 形态后执行刺击 */
    public static void tryStab(ServerPlayer player) {
        // This is the public entry point used by both hooks. tryStabInternal skips the form check,
        // so callers that use it directly must do that check themselves.
        if (!isFaizForm(player)) return;
        tryStabInternal(player);
    }

    /** 内部刺击逻辑，不检查形态 */
    public static void tryStabInternal(ServerPlayer player) {
        // The cooldown and the energy cost are applied before any visuals, so a refused stab shows
        // nothing.
        if (!checkAndConsume(player, STAB_CD)) return;
        GenericHenshinMod.LOGGER.info("FaizCombat: stab triggered by {} (energy ok, cd ok)", player.getName().getString());
        playKickSound(player);

        ServerLevel level = player.serverLevel();
        Vec3 look  = player.getLookAngle();
        // The origin is at eye height less 0.25. The end point moves only in x and z, by the look
        // vector's horizontal parts times 3. Looking level along +x puts it 3 blocks ahead;
        // looking 60 degrees upward halves the horizontal part and puts it 1.5 blocks ahead.
        Vec3 origin = player.position().add(0, player.getEyeHeight() - 0.25, 0);
        Vec3 stabEnd = origin.add(look.x * STAB_DIST, 0, look.z * STAB_DIST);

        // 红色粒子束 origin→stabEnd（仅沿水平视线方向）
        for (int i = 1; i <= 3; i++) {
            // With i from 1 to 3, t is 0.75, 1.5 and 2.25, so the three dust puffs sit between the
            // origin and the end point without reaching it.
            double t = STAB_DIST * i / 4.0;
            Vec3 pt = origin.add(look.x * t, 0, look.z * t);
            spawnRedDust(level, pt, 2, 0.2);
        }

        // 在玩家前方 1.4 格生成红色冲击粒子
        spawnPunchShock(level, origin.add(look.x * 1.4, 0, look.z * 1.4));

        // 200ms 后对端点范围内生物施加 Slowness III 并安排追加伤害
        DelayedTaskService.schedule(level.getServer(), STAB_HIT_DELAY, () -> {
            // The lambda keeps the player object, so a player who left or died during the 4-tick
            // wait cancels the stab.
            if (player.isRemoved() || !player.isAlive()) return;
            // Both config values are read when the delayed task runs, not when the stab starts.
            int stabDmg = HenshinConfig.getFaizStabMagicDamage();
            int deathDmg = HenshinConfig.getFaizExplosionPower();
            AABB area = new AABB(
                    stabEnd.x - STAB_HIT_RADIUS, stabEnd.y - STAB_HIT_RADIUS,
                    stabEnd.z - STAB_HIT_RADIUS, stabEnd.x + STAB_HIT_RADIUS,
                    stabEnd.y + STAB_HIT_RADIUS, stabEnd.z + STAB_HIT_RADIUS);
            // The search passes the player as the excluded entity. The filter also drops other
            // players, armor stands, dead entities and any entity immune to the player's magic
            // damage source.
            List<Entity> entities = player.serverLevel().getEntities(player, area,
                    e -> e instanceof LivingEntity le && le.isAlive()
                            && !(le instanceof ArmorStand) && !(le instanceof Player)
                            && !le.isInvulnerableTo(player.damageSources().magic()));
            for (Entity e : entities) {
                LivingEntity le = (LivingEntity) e;
                // Slowness and the hit symbol are applied at once. The damage is delayed a further
                // 12 ticks, 16 ticks after the stab in all.
                le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOW_TICKS, SLOW_AMPLIFIER, false, true));
                FaizKickParticles.spawnHitSymbol(player.serverLevel(), le, player.getLookAngle());

                // 12 ticks 后追加魔法伤害
                UUID targetId = le.getUUID();
                ServerLevel stabLevel = player.serverLevel();
                DelayedTaskService.schedule(player.serverLevel().getServer(), 12, () -> {
                    if (player.isRemoved() || !player.isAlive()) return;
                    Entity target = stabLevel.getEntity(targetId);
                    if (target instanceof LivingEntity living && living.isAlive()) {
                        // Resetting the hurt cooldown lets this magic hit land even if the target
                        // was damaged within its invulnerability window.
                        living.invulnerableTime = 0;
                        boolean dealt = living.hurt(player.damageSources().magic(), stabDmg);

                        // 生命低于三分之一时施加爆炸标记
                        if (living.getHealth() < living.getMaxHealth() / 3.0f) {
                            living.addEffect(new MobEffectInstance(
                                    GenericHenshinMod.FAIZ_EXPLODE_MARK,
                                    HenshinConfig.getFaizExplodeDelayTicks(), deathDmg, false, true));
                        }
                        GenericHenshinMod.LOGGER.info("FaizCombat: stab hit {} dmg {} dealt {} slowness3", living.getName().getString(), stabDmg, dealt);
                    }
                });
            }
        });
    }

    // ================================================================== //
    //  通用检查
    // ================================================================== //

    private static boolean checkAndConsume(ServerPlayer player, Map<UUID, Long> cdMap) {
        // The cooldown is checked before the meter, so a call still on cooldown spends no energy.
        // Example: with a 20-tick cooldown, a use at tick 100 stores 120; tick 119 is refused and
        // tick 120 passes.
        long now = player.serverLevel().getGameTime();
        Long nextReady = cdMap.get(player.getUUID());
        if (nextReady != null && now < nextReady) return false;

        // If the player has no ability-meter attribute, the skill cannot be used at all.
        AttributeInstance meter = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (meter == null) return false;
        // The base value is read, not the modified value. With 50 and a cost of 30 the base drops
        // to 20, and the next attempt is refused because 20 is less than 30.
        double current = meter.getBaseValue();
        int cost = HenshinConfig.getFaizCombatEnergyCost();
        if (current < cost) {
            GenericHenshinMod.LOGGER.info("FaizCombat: energy too low meter={} cost={} for {}", current, cost, player.getName().getString());
            return false;
        }
        // Energy is spent and the cooldown is set only after both checks pass, so a refusal for
        // low energy does not start a cooldown.
        meter.setBaseValue(current - cost);
        cdMap.put(player.getUUID(), now + HenshinConfig.getFaizCombatCooldownTicks());
        return true;
    }

    private static void setAbilityMeter(LivingEntity entity, double value) {
        AttributeInstance meter = entity.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (meter != null) meter.setBaseValue(value);
    }

    /**
     * With null as the player argument, the sound goes to every nearby client, the caster
     * included. The sound event is rebuilt from its id on each call.
     */
    private static void playKickSound(ServerPlayer player) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("generic_henshin", "exceed_charge")),
                SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // ================================================================== //
    //  粒子
    // ================================================================== //

    private static void spawnPunchShock(ServerLevel level, Vec3 pos) {
        // This sends 12 dust particles spread 0.4, 0.3 and 0.4 blocks around pos, with zero speed
        // so they stay in place.
        level.sendParticles(new DustParticleOptions(TRAIL_RED, SHOCK_SIZE),
                pos.x, pos.y, pos.z, 12, 0.4, 0.3, 0.4, 0);
    }

    /**
     * The count and spread are passed the same way as in spawnPunchShock, but here the caller
     * chooses them.
     */
    private static void spawnRedDust(ServerLevel level, Vec3 pos, int count, double spread) {
        level.sendParticles(new DustParticleOptions(TRAIL_RED, TRAIL_DUST_SIZE),
                pos.x, pos.y, pos.z, count, spread, spread, spread, 0);
    }
}
