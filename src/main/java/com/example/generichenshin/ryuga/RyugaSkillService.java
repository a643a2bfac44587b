/*
 * Runs two timed skills for a player whose KRC belt resolves to a "ryuga" form: Advent, which
 * summons a RyugaDragrederEntity after a delay, and Final Vent, which scripts a jump, an aimed
 * dive and a landing kick. tryAdvent and tryFinalVent check the form, spend energy, set the shared
 * ability cooldown and record per-player state in static concurrent maps keyed by UUID.
 * onPlayerTick then reads that state every server tick to spawn the Advent entity, advance the
 * Final Vent timeline by age in ticks and count down delayed magic hits. Death and logout call
 * clear to drop all of a player's state.
 */
package com.example.generichenshin.ryuga;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.ryuki.ContractMonsterEntity;
import com.example.generichenshin.service.AbilityMeterService;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class RyugaSkillService {

    private static final ResourceLocation ADVENT_SOUND = ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");
    private static final ResourceLocation FINAL_VENT_SOUND = ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_vent");
    /**
     * Costs are in AbilityMeterService units and cooldowns are in ticks; both skills write the
     * same KRC ability cooldown, so using one blocks the other until it runs out.
     */
    private static final double ADVENT_ENERGY_COST = 100.0D;
    private static final double FINAL_VENT_ENERGY_COST = 150.0D;
    private static final int ADVENT_COOLDOWN_TICKS = 200;
    private static final int FINAL_VENT_COOLDOWN_TICKS = 190;
    private static final int ADVENT_SPAWN_DELAY = 20;
    /**
     * Inflation added to each side of the player's bounding box when choosing which entities get
     * fire resistance at Final Vent start.
     */
    private static final double LOCK_RANGE = 7.5D;

    // 终极降临参数
    private static final int FINAL_VENT_ACTIVE_TICKS = 170;
    /**
     * Offsets are ticks since activation: the jump at 105, the explosion particles at 140, the
     * dash at 141 and the end of the whole state at 170.
     */
    private static final int FINAL_VENT_JUMP_TICK = 105;
    private static final int FINAL_VENT_DASH_TICK = 141;
    private static final int FINAL_VENT_EXPLODE_TICK = 140;
    private static final double FINAL_VENT_JUMP_VELOCITY_Y = 1.75D;
    private static final double FINAL_VENT_DASH_SPEED = 1.6D;  // 前冲速度
    private static final double FINAL_VENT_DASH_DOWN = -0.8D;  // 下压速度
    /**
     * Magic damage dealt by each delayed hit in processPendingKrcHits.
     */
    private static final float FINAL_VENT_DAMAGE = 5.0F;
    private static final double HIT_RANGE = 2.5D;
    private static final int LAND_RECOVER_DELAY = 10;         // 落地后 10 tick 恢复

    /**
     * Player to the absolute tickCount at which the Advent entity should spawn.
     */
    private static final Map<UUID, Integer> PENDING_ADVENT = new ConcurrentHashMap<>();
    /**
     * Player to the tickCount at activation; while a key is present, tryFinalVent refuses to start
     * again.
     */
    private static final Map<UUID, Integer> FINAL_ACTIVE = new ConcurrentHashMap<>();
    /**
     * One-shot flags that keep each timeline step from repeating within one activation.
     */
    private static final Set<UUID> FINAL_JUMPED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FINAL_DASHED = ConcurrentHashMap.newKeySet();
    /**
     * Player to the tickCount of the first grounded tick after the dash.
     */
    private static final Map<UUID, Integer> FINAL_LANDED = new ConcurrentHashMap<>();
    private static final Set<UUID> FINAL_EXPLODED = ConcurrentHashMap.newKeySet();
    /**
     * Player to the UUIDs of targets already kicked in this activation.
     */
    private static final Map<UUID, Set<UUID>> FINAL_HIT = new ConcurrentHashMap<>();
    // 终极降临跳杀延迟 KRC 补魔法伤害：player UUID -> (target UUID -> ticksLeft)
    private static final Map<UUID, Map<UUID, Integer>> PENDING_KRC_HITS = new ConcurrentHashMap<>();
    /**
     * Delay in owner ticks before the magic hit; a value of 11 falls to 10 through 1 over the next
     * ten ticks and fires on the eleventh, because the queueing tick has already run its
     * countdown.
     */
    private static final int KRC_HIT_DELAY = 11;
    private RyugaSkillService() {
    }

    /**
     * Returns false only when the player is not in the form, so the caller can treat the input as
     * unhandled; a refused energy spend still returns true.
     */
    public static boolean tryAdvent(ServerPlayer player) {
        if (!isDecadeRyugaForm(player)) {
            return false;
        }
        UUID uuid = player.getUUID();
        if (!consumeEnergy(player, ADVENT_ENERGY_COST, ADVENT_COOLDOWN_TICKS, "advent")) {
            return true;
        }
        // Discards this player's live Advent entities within 64 blocks first, so repeated use does
        // not leave several summoned at once.
        clearAdventDragreders(player);
        playSound(player, ADVENT_SOUND);
        sendPlayerAnimation(player, "ryuki_vent");
        // Stored as an absolute deadline; onPlayerTick spawns on the first tick where tickCount
        // reaches it.
        PENDING_ADVENT.put(uuid, player.tickCount + ADVENT_SPAWN_DELAY);
        GenericHenshinMod.LOGGER.info("RyugaSkill: {} 契约降临触发（-100 能量，冷却 200t），{}t 后召唤 Dragreder", player.getName().getString(), ADVENT_SPAWN_DELAY);
        return true;
    }

    /**
     * Returns false when the form is wrong or an activation is still running; true after any
     * energy attempt, successful or not.
     */
    public static boolean tryFinalVent(ServerPlayer player) {
        if (!isDecadeRyugaForm(player)) {
            return false;
        }
        UUID uuid = player.getUUID();
        if (FINAL_ACTIVE.containsKey(uuid)) {
            return false;
        }
        if (!consumeEnergy(player, FINAL_VENT_ENERGY_COST, FINAL_VENT_COOLDOWN_TICKS, "finalvent")) {
            return true;
        }
        playSound(player, FINAL_VENT_SOUND);
        // Both effects last exactly FINAL_VENT_JUMP_TICK ticks, so they wear off on the tick the
        // jump velocity is applied.
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, FINAL_VENT_JUMP_TICK, 245, false, false));
        // 跳起前定身：防止动画期间移动
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, FINAL_VENT_JUMP_TICK, 245, false, false));
        sendPlayerAnimation(player, "ryuki_final_vent");
        // Unlike Advent, the entity is spawned immediately, in MODE_FINAL_VENT.
        if (player.level() instanceof ServerLevel serverLevel) {
            markTargetsFireResistant(serverLevel, player);
            spawnDragreder(serverLevel, player, ContractMonsterEntity.MODE_FINAL_VENT);
        }
        // The start tick is recorded last; every later step measures age against it.
        FINAL_ACTIVE.put(uuid, player.tickCount);
        GenericHenshinMod.LOGGER.info("RyugaSkill: {} 终极降临触发（-150 能量，冷却 190t），{}t 后跳起，激活 {}t", player.getName().getString(), FINAL_VENT_JUMP_TICK, FINAL_VENT_ACTIVE_TICKS);
        return true;
    }

    /**
     * Full reset, including the queued magic hits that endFinalVent leaves in place.
     */
    public static void clear(UUID uuid) {
        endFinalVent(uuid);
        PENDING_KRC_HITS.remove(uuid);
    }

    /** Drops the skill's state but the queued magic hits, which still land after it ends. */
    private static void endFinalVent(UUID uuid) {
        PENDING_ADVENT.remove(uuid);
        FINAL_ACTIVE.remove(uuid);
        FINAL_JUMPED.remove(uuid);
        FINAL_DASHED.remove(uuid);
        FINAL_LANDED.remove(uuid);
        FINAL_EXPLODED.remove(uuid);
        FINAL_HIT.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID uuid = player.getUUID();
        Integer pendingTick = PENDING_ADVENT.get(uuid);
        if (pendingTick != null && player.tickCount >= pendingTick) {
            // Removed before spawning so the spawn happens once even if the level check fails.
            PENDING_ADVENT.remove(uuid);
            if (player.level() instanceof ServerLevel serverLevel) {
                spawnDragreder(serverLevel, player, ContractMonsterEntity.MODE_ADVENT);
                serverLevel.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0D, player.getZ(), 30, 0.5D, 0.6D, 0.5D, 0.05D);
                GenericHenshinMod.LOGGER.info("RyugaSkill: {} 契约降临 Dragreder 已召唤（50t 后消失）", player.getName().getString());
            }
        }

        // 终极降临逻辑
        Integer activeStart = FINAL_ACTIVE.get(uuid);

        // 处理 KRC 延迟补伤的待处理列表（即使 FINAL_ACTIVE 已被清除也要继续处理）
        processPendingKrcHits(player);

        if (activeStart == null) {
            return;
        }
        // Example: activated at tickCount 1000, the player reaches age 105 at 1105 and jumps.
        int age = player.tickCount - activeStart;
        // Pending hits were already processed above for this tick. From here on the whole Final
        // Vent state for the player is cleared, except the queued magic hits, which still land.
        if (age >= FINAL_VENT_ACTIVE_TICKS) {
            endFinalVent(uuid);
            return;
        }

        // 1. 跳起
        if (age >= FINAL_VENT_JUMP_TICK && !FINAL_JUMPED.contains(uuid)) {
            FINAL_JUMPED.add(uuid);
            // Horizontal motion is zeroed; hurtMarked makes the server send the new velocity to
            // the client.
            player.setDeltaMovement(0.0D, FINAL_VENT_JUMP_VELOCITY_Y, 0.0D);
            player.hurtMarked = true;
            GenericHenshinMod.LOGGER.info("RyugaSkill: {} 终极降临起跳（垂直 {}）", player.getName().getString(), FINAL_VENT_JUMP_VELOCITY_Y);
        }

        // 2. 空中前倾后：前冲 + 下压
        // Only on the dash tick itself: the flag is dropped once the player has recovered from the
        // landing, and the dash must not start again.
        if (age == FINAL_VENT_DASH_TICK && !FINAL_DASHED.contains(uuid)) {
            FINAL_DASHED.add(uuid);
            GenericHenshinMod.LOGGER.info("RyugaSkill: {} 终极降临前倾完成，开始帝骑式冲刺（前冲 {} 下压 {}）", player.getName().getString(), FINAL_VENT_DASH_SPEED, FINAL_VENT_DASH_DOWN);
        }
        // 空中持续维持冲刺动量（客户端逐 tick 同步位移），落地后停止
        if (FINAL_DASHED.contains(uuid) && !player.onGround()) {
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(look.x * FINAL_VENT_DASH_SPEED, FINAL_VENT_DASH_DOWN, look.z * FINAL_VENT_DASH_SPEED);
            player.hurtMarked = true;
        }
        // 落地后等待 LAND_RECOVER_DELAY tick 再停止动画
        if (FINAL_DASHED.contains(uuid) && player.onGround()) {
            // Only the first grounded tick is kept, so the recovery delay is not pushed back while
            // the player stands still.
            if (!FINAL_LANDED.containsKey(uuid)) {
                FINAL_LANDED.put(uuid, player.tickCount);
            }
        }
        Integer landedTick = FINAL_LANDED.get(uuid);
        // Example: landing at tickCount 1150 stops the animation at 1160; removing FINAL_DASHED
        // also ends the dive momentum and the kick checks.
        if (landedTick != null && player.tickCount >= landedTick + LAND_RECOVER_DELAY) {
            FINAL_LANDED.remove(uuid);
            FINAL_DASHED.remove(uuid);
            stopPlayerAnimation(player);
        }

        // 3. 落地命中演出（爆炸粒子）
        if (age >= FINAL_VENT_EXPLODE_TICK && !FINAL_EXPLODED.contains(uuid)) {
            FINAL_EXPLODED.add(uuid);
            if (player.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY(), player.getZ(), 5, 0.1D, 0.1D, 0.1D, 0.1D);
                serverLevel.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY(), player.getZ(), 75, 0.2D, 0.2D, 0.2D, 0.1D);
                GenericHenshinMod.LOGGER.info("RyugaSkill: {} 终极降临命中演出（爆炸粒子）", player.getName().getString());
            }
        }

        // 4. 跳杀伤害：碰到目标就踢，伤害为下落距离 +6，叠加力量/缩放，附带击退与爆炸
        if (FINAL_DASHED.contains(uuid) && player.level() instanceof ServerLevel serverLevel) {
            // Runs from the dash until the landing recovery, so nothing is struck before the
            // jump. The per-activation hit set limits each target to one strike per Final Vent,
            // and it is emptied only by clear().
            Set<UUID> hit = FINAL_HIT.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
            // Targets are living, alive and not the player; creative-mode players are left out.
            AABB box = player.getBoundingBox().inflate(3.0D);
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class, box, e -> e != player && e.isAlive()
                    && !(e instanceof Player p && p.isCreative()));
            for (LivingEntity target : targets) {
                // Set.add returns false for a target already kicked, which skips it.
                if (!hit.add(target.getUUID())) {
                    continue;
                }
                // Example: fall distance 4 with Strength II (amplifier 1) gives 6 + 4 = 10, plus 2
                // × 3 = 16, times a scale of 1.0 = 16; the random factor below then gives 16 up to
                // just under 32.
                float baseDamage = 6.0F + player.fallDistance;
                // 力量加成
                MobEffectInstance strength = player.getEffect(MobEffects.DAMAGE_BOOST);
                if (strength != null) {
                    baseDamage += (strength.getAmplifier() + 1) * 3.0F;
                }
                // KR 缩放
                AttributeInstance scale = player.getAttribute(Attributes.SCALE);
                if (scale != null && scale.getValue() > 0) {
                    baseDamage *= (float) scale.getValue();
                }
                // 重置跌落距离
                player.resetFallDistance();
                // 强击退：将目标沿视线方向弹飞
                target.push(player.getLookAngle().scale(1.5D));
                player.hurtMarked = true;
                // KRC 骑士踢伤害，随机 1~2 倍
                float finalDamage = baseDamage * (1.0F + player.getRandom().nextFloat());
                // The rider-kick damage type comes from the registry; lookupOrThrow and getOrThrow
                // throw if it is not registered.
                target.hurt(new DamageSource(player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(RiderDamageTypes.RIDER_KICK),
                    player, player, player.position()), finalDamage);
                // 血量低于1/3时施加爆炸效果
                if (target.getHealth() < target.getMaxHealth() / 3.0F) {
                    target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
                }
                // 触发爆炸效果
                serverLevel.explode(null, target.getX(), target.getY(), target.getZ(),
                    0.0F, Level.ExplosionInteraction.NONE);
                serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, target.getX(), target.getY(), target.getZ(),
                    30, 0.2D, 0.3D, 0.2D, 1.0D);
                serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0F, 1.0F);
                // KRC_HIT_DELAY tick 后补魔法伤害
                PENDING_KRC_HITS.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>())
                    .put(target.getUUID(), KRC_HIT_DELAY);
                GenericHenshinMod.LOGGER.info("RyugaSkill: {} 终极降临踢中 {} -> KRC 骑士踢伤害 {}(随机1~2倍)，{}t 后补 {} 点魔法伤害",
                    player.getName().getString(), target.getName().getString(), finalDamage,
                    KRC_HIT_DELAY, 6.0F);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The event fires for every living entity; only players have state here.
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    /**
     * Any exception from the KRC calls is logged at debug level and treated as not being in the
     * form.
     */
    private static boolean isDecadeRyugaForm(ServerPlayer player) {
        try {
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) {
                return false;
            }
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
                return false;
            }
            String riderName = KrcCompat.getRiderName(feet.getItem());
            if (riderName == null) {
                return false;
            }
            riderName = riderName.toLowerCase();
            // 直接骑士形态：腰带 ryuga 直接变身
            if (riderName.contains("ryuga")) {
                return true;
            }
            // 超骑士形态：腰带 decade，需检查当前 rider_id 是否为 ryuga。注意：若 rider_id 为 ryuki，不触发。
            if (riderName.contains("decade")) {
                // A "decade" belt counts only when its resolved form id contains "ryuga".
                String currentId = currentFormId(player, feet);
                return currentId != null && currentId.toLowerCase().contains("ryuga");
            }
            return false;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("RyugaSkill: form check failed: {}", t.toString());
            return false;
        }
    }

    /** 获取当前已加载的形态 ID。 */
    private static String currentFormId(ServerPlayer player, ItemStack beltStack) {
        // Scans six form slots and returns the first non-empty id that is not one of the belt's
        // base forms. If none is found, or the scan throws, it falls back to the saved last form
        // for the belt's serial, then to the first base form id, then to "".
        try {
            List<String> baseIds = KrcCompat.getBeltBaseFormIds(beltStack.getItem());
            for (int slot = 0; slot < 6; slot++) {
                String id = KrcCompat.getFormItemId(beltStack, slot);
                if (id == null || id.isEmpty()) continue;
                if (baseIds.contains(id)) continue;
                return id;
            }
        } catch (Throwable ignored) {}
        try {
            String serial = KrcCompat.ensureBeltSerial(beltStack);
            String saved = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (saved != null && !saved.isEmpty()) {
                return saved;
            }
            List<String> baseIds = KrcCompat.getBeltBaseFormIds(beltStack.getItem());
            return baseIds.isEmpty() ? "" : baseIds.get(0);
        } catch (Throwable ignored) {}
        return "";
    }

    /** 处理终极降临跳杀的延迟 KRC 补伤：每个玩家对应一个目标映射，同时处理多个目标的延迟。 */
    private static void processPendingKrcHits(ServerPlayer player) {
        UUID playerUuid = player.getUUID();
        Map<UUID, Integer> pending = PENDING_KRC_HITS.get(playerUuid);
        if (pending == null || pending.isEmpty()) {
            return;
        }
        Level level = player.level();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // The iterator's remove is used so entries can be dropped during the loop. Countdowns
        // advance only on the owner's ticks, and targets are looked up only in the owner's current
        // level.
        Iterator<Map.Entry<UUID, Integer>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            int left = entry.getValue() - 1;
            if (left > 0) {
                entry.setValue(left);
                continue;
            }
            // 时间到，对目标补魔法伤害
            it.remove();
            Entity entity = serverLevel.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
                continue;
            }
            target.hurt(player.damageSources().magic(), FINAL_VENT_DAMAGE);
            GenericHenshinMod.LOGGER.info("RyugaSkill: {} 终极降临补魔法伤害 {} -> {} 点魔法伤害",
                player.getName().getString(), target.getName().getString(), 6.0F);
        }
    }

    /**
     * Creative players skip both the cooldown and the cost. Otherwise the cooldown is checked
     * first, then energy is spent, and the cooldown is set only after a successful spend.
     */
    private static boolean consumeEnergy(ServerPlayer player, double energyCost, int cooldownTicks, String skillId) {
        if (player.isCreative()) {
            return true;
        }
        if (KrcCompat.getAbilityCooldown(player) > 0) {
            GenericHenshinMod.LOGGER.info("RyugaSkill: [energy] {} REJECT cooldown={} for {}", skillId, KrcCompat.getAbilityCooldown(player), player.getName().getString());
            return false;
        }
        if (!AbilityMeterService.consume(player, energyCost, "RyugaSkill", skillId)) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return false;
        }
        KrcCompat.setAbilityCooldown(player, cooldownTicks);
        return true;
    }

    /**
     * Every other living entity in range gets 200 ticks of fire resistance, other players
     * included.
     */
    private static void markTargetsFireResistant(ServerLevel level, ServerPlayer player) {
        AABB box = player.getBoundingBox().inflate(LOCK_RANGE);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box, e -> e != player && e.isAlive());
        for (LivingEntity target : targets) {
            target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 245, false, false));
        }
    }

    private static void spawnDragreder(ServerLevel level, ServerPlayer player, int mode) {
        RyugaDragrederEntity entity = new RyugaDragrederEntity(GenericHenshinMod.RYUGA_DRAGREDER.get(), level);
        // Owner and mode are set before the entity enters the world, with a random yaw at the
        // player's feet.
        entity.setup(player.getUUID(), mode);
        entity.moveTo(player.getX(), player.getY(), player.getZ(), level.getRandom().nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(entity);
    }

    private static void clearAdventDragreders(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        List<RyugaDragrederEntity> list = serverLevel.getEntitiesOfClass(RyugaDragrederEntity.class, player.getBoundingBox().inflate(64.0D), e -> e.isAlive() && e.isAdvent() && player.getUUID().equals(e.getOwnerUUID()));
        for (RyugaDragrederEntity entity : list) {
            entity.discard();
        }
    }

    private static void playSound(ServerPlayer player, ResourceLocation soundResLoc) {
        // Null as the player argument makes the sound audible to every nearby player, the user
        // included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvent.createVariableRangeEvent(soundResLoc), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void sendPlayerAnimation(ServerPlayer player, String animation) {
        if (player.level() instanceof ServerLevel serverLevel) {
            // Sent to every player in the dimension, the user included, keyed by entity id so
            // clients animate that player.
            PacketDistributor.sendToPlayersInDimension(serverLevel, new PlayerAnimationPacket(player.getId(), animation));
        }
    }

    private static void stopPlayerAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(serverLevel, new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
