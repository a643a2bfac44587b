/*
 * Turns empty-handed attacks by a player in full armor, or wearing the compat mask, into a
 * server-side combo chain. Vanilla melee attacks come in through onAttackEntity as light attacks.
 * Client MightyCombatPacket requests come in through handleRequest with an action code. Both paths
 * go to doCombo, which reads and advances the player's ComboState in COMBOS, picks an animation,
 * damage and cooldown, broadcasts the animation, and passes the area hit to scheduleHit to run
 * after a short delay. Registered hooks are told when a chain starts and when its opening blow
 * touches something, and death clears the player's state.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCuriosDelightCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.MightyCombatPacket;
import com.example.generichenshin.network.PlayerAnimationPacket;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 空手 Combo 攻击系统。
 */
public final class MightyCombatService {

    /**
     * Two uses: doCombo compares the attack-damage attribute against it to decide whether to roll
     * random damage, and scheduleHit multiplies final damage by it, which at 1.0 changes nothing.
     */
    private static final float DAMAGE_MULTIPLIER = 1.0f;
    private static final Random RANDOM = new Random();
    /**
     * Half-size of the cubic hit box around the strike point, so the box is 3.5 blocks on each
     * side.
     */
    private static final double HIT_RANGE = 1.75;
    private static final double HIT_FORWARD = 0.5;
    /**
     * If more than 60 ticks pass between accepted actions, the chain restarts from stage 0.
     */
    private static final long COMBO_TIMEOUT_TICKS = 60L;

    /**
     * Cooldowns in ticks. A heavy attack that opens a chain waits 15 ticks, and heavy follow-ups
     * wait 8.
     */
    private static final int PUNCH_COOLDOWN = 8;
    private static final int HEAVY_COOLDOWN = 15;
    private static final int HEAVY_COOLDOWN_CHAIN = 8;
    private static final int JUMP_COOLDOWN = 7;

    /**
     * Combo state keyed by player UUID. Entries are created on a player's first combo and removed
     * only by clear, including on death.
     */
    private static final Map<UUID, ComboState> COMBOS = new ConcurrentHashMap<>();

    /**
     * 连段首击（stage 0→1）时触发的钩子列表。
     */
    private static final java.util.List<com.example.generichenshin.api.FirstPunchHook> FIRST_PUNCH_HOOKS
            = new java.util.ArrayList<>();

    /**
     * 连段首击命中实体后触发的钩子列表（scheduleHit 中 firstHit=true 且至少命中一个实体时）。
     */
    private static final java.util.List<com.example.generichenshin.api.CombatHitHook> COMBAT_HIT_HOOKS
            = new java.util.ArrayList<>();

    /**
     * Null is ignored, and a hook already present (by equals) is not added twice, so each hook
     * fires at most once per chain start.
     */
    public static void registerFirstPunchHook(com.example.generichenshin.api.FirstPunchHook hook) {
        if (hook == null) return;
        if (!FIRST_PUNCH_HOOKS.contains(hook)) FIRST_PUNCH_HOOKS.add(hook);
    }

    /**
     * Same null and duplicate rules as registerFirstPunchHook.
     */
    public static void registerCombatHitHook(com.example.generichenshin.api.CombatHitHook hook) {
        if (hook == null) return;
        if (!COMBAT_HIT_HOOKS.contains(hook)) COMBAT_HIT_HOOKS.add(hook);
    }

    /**
     * Each hook runs inside its own try/catch, so a throwing hook is logged and the remaining
     * hooks and the combo itself still run.
     */
    private static void fireFirstPunch(ServerPlayer player, boolean heavy) {
        for (var h : FIRST_PUNCH_HOOKS) {
            try { h.onFirstPunch(player, heavy); }
            catch (Throwable t) { GenericHenshinMod.LOGGER.warn("FirstPunchHook failed: {}", t.toString()); }
        }
    }

    /**
     * Called from the delayed hit task only when the opening blow found at least one entity.
     * Failures are logged per hook, as in fireFirstPunch.
     */
    private static void fireCombatFirstHit(ServerPlayer player) {
        if (COMBAT_HIT_HOOKS.isEmpty()) return;
        for (var h : COMBAT_HIT_HOOKS) {
            try { h.onCombatFirstHit(player); }
            catch (Throwable t) { GenericHenshinMod.LOGGER.warn("CombatHitHook failed: {}", t.toString()); }
        }
    }

    /**
     * Combo timing uses the player entity's own tick counter, not world time, which is why doCombo
     * has to handle the value going backwards.
     */
    private static long now(ServerPlayer player) { return player.tickCount; }
    /**
     * Bounds may come in either order and are swapped, so randRange(4, 2) returns a value between
     * 2 and 4. When a equals b the result is exactly a.
     */
    private static float randRange(double a, double b) {
        if (a > b) { double t = a; a = b; b = t; }
        return (float) (a + RANDOM.nextDouble() * (b - a));
    }

    /**
     * Guards init so repeated calls do not register listeners twice.
     */
    private static boolean initialized = false;

    private MightyCombatService() {}

    public static void init(IEventBus modEventBus) {
        if (initialized) return;
        initialized = true;

        // Registers the static @SubscribeEvent methods of this class, onAttackEntity and
        // onLivingDeath, on the game event bus.
        NeoForge.EVENT_BUS.register(MightyCombatService.class);
        modEventBus.addListener(MightyCombatService::registerPayloads);
        ZioTimeStopService.registerCooldownEffect(modEventBus);

        // Client-only classes are registered only on the physical client, so a dedicated server
        // never loads them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoForge.EVENT_BUS.register(com.example.generichenshin.client.ClientMightyCombat.class);
            NeoForge.EVENT_BUS.register(com.example.generichenshin.client.PlayerAnimationClient.class);
            GenericHenshinMod.LOGGER.info("MightyCombat: client handlers registered");
        }

        GenericHenshinMod.LOGGER.info("MightyCombat: empty-hand combo system loaded (full armor + empty hand)");
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The combo packet is registered for client-to-server use only, under the channel
        // namespace and protocol version shown.
        event.registrar("generic_henshin").versioned("1")
                .playToServer(MightyCombatPacket.TYPE, MightyCombatPacket.STREAM_CODEC,
                        MightyCombatService::handleRequest);
        GenericHenshinMod.LOGGER.info("MightyCombat: payload registered");
    }

    /**
     * 拦截空手攻击实体：取消原版单次伤害，改为触发 Combo 系统多段伤害。
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Only server-side players are handled, so the client-side copy of the event goes through
        // unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!canCombat(player)) return;
        // 不拦截对盔甲架的攻击，其他实体统一走 Combo
        if (event.getTarget() instanceof net.minecraft.world.entity.decoration.ArmorStand) return;
        // Cancelling stops vanilla's single hit. The damage is dealt later by the combo's delayed
        // area hit instead.
        event.setCanceled(true);
        doCombo(player, 0);
    }

    /**
     * enqueueWork moves the work onto the main server thread. Any action other than 0 is treated
     * as a heavy attack by doCombo.
     */
    private static void handleRequest(MightyCombatPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer serverPlayer)) return;
            doCombo(serverPlayer, packet.action());
        });
    }

    /**
     * Passes only when the config enables the feature and the main hand is empty. A mask from the
     * compat layer replaces the requirement of all four armor slots being filled.
     */
    private static boolean canCombat(Player player) {
        // 配置未启用空手战斗时直接返回 false
        boolean enabled = HenshinConfig.isMightyCombatEnabled();
        // Logs the config value once, on the first check after startup.
        if (!debugLogged) {
            debugLogged = true;
            GenericHenshinMod.LOGGER.info("MightyCombat: canCombat check, mightyCombatEnabled={}", enabled);
        }
        if (!enabled) return false;
        if (KrcCuriosDelightCompat.hasMaskEquipped(player)) {
            return player.getMainHandItem().isEmpty();
        }
        return !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty()
                && player.getMainHandItem().isEmpty();
    }

    private static void doCombo(ServerPlayer player, int action) {
        // Checked again here because packet requests reach doCombo without going through
        // onAttackEntity.
        if (!canCombat(player)) return;

        long now = now(player);
        float weaponBaseDamage = (float) player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        float baseDamage;
        // A player with no attack boosts has attack damage 1.0, equal to DAMAGE_MULTIPLIER, and
        // gets a random base from the config range. Any other value, such as 3.0 from effects or
        // modifiers, is used directly as the base.
        if (Math.abs(weaponBaseDamage - DAMAGE_MULTIPLIER) > 1.0E-4f) {
            baseDamage = weaponBaseDamage;
        } else {
            // 随机基础伤害：配置范围
            baseDamage = randRange(
                    HenshinConfig.getMightyCombatBaseDamageMin(),
                    HenshinConfig.getMightyCombatBaseDamageMax());
        }

        ComboState state = COMBOS.computeIfAbsent(player.getUUID(), id -> new ComboState());
        // A tick count below the last action would make the timeout and cooldown tests wrong, so
        // the chain and cooldown are reset.
        if (now < state.lastAction) {
            state.stage = 0;
            state.lastAction = now;
            state.cooldownUntil = Long.MIN_VALUE;
            GenericHenshinMod.LOGGER.debug("MightyCombat: tick regress detected, combo state reset for {}",
                    player.getName().getString());
        }
        // On a fresh state lastAction is Long.MIN_VALUE and this subtraction overflows to a
        // negative number, but stage is already 0 in that case.
        if (now - state.lastAction > COMBO_TIMEOUT_TICKS) state.stage = 0;
        // A request during cooldown is dropped without touching the stage or lastAction, so
        // spamming does not extend the chain window.
        if (now < state.cooldownUntil) return;

        boolean airborne = !player.onGround() && !player.isInWater();
        String animationName;
        float damage;
        boolean applyKnockback;
        int cooldown;
        boolean firstHit = false; // 是否为连段首击：命中后触发 fireCombatFirstHit

        if (action == 0) {
            // An airborne attack always ends the chain with a knockback blow and resets the stage
            // to 0.
            if (airborne) {
                animationName = "kuuga_attack5";
                damage = baseDamage * randRange(
                        HenshinConfig.getMightyCombatAirMultMin(),
                        HenshinConfig.getMightyCombatAirMultMax());
                applyKnockback = true;
                cooldown = JUMP_COOLDOWN;
                state.stage = 0;
            } else {
                // Light chain: stage 0 plays attack1, 1 plays attack2, 2 plays attack3, and 3
                // plays the heavy-multiplied knockback finisher attack7, then the chain returns to
                // 0.
                switch (state.stage) {
                    case 1 -> {
                        animationName = "kuuga_attack2";
                        damage = baseDamage;
                        applyKnockback = false;
                        cooldown = PUNCH_COOLDOWN;
                        state.stage = 2;
                    }
                    case 2 -> {
                        animationName = "kuuga_attack3";
                        damage = baseDamage;
                        applyKnockback = false;
                        cooldown = PUNCH_COOLDOWN;
                        state.stage = 3;
                    }
                    case 3 -> {
                        animationName = "kuuga_attack7";
                        damage = baseDamage * randRange(
                                HenshinConfig.getMightyCombatHeavyMultMin(),
                                HenshinConfig.getMightyCombatHeavyMultMax());
                        applyKnockback = true;
                        cooldown = PUNCH_COOLDOWN;
                        state.stage = 0;
                    }
                    default -> {
                        animationName = "kuuga_attack1";
                        damage = baseDamage;
                        applyKnockback = false;
                        cooldown = PUNCH_COOLDOWN;
                        state.stage = 1;
                        // 普通攻击首击触发钩子
                        fireFirstPunch(player, false);
                        firstHit = true;
                    }
                }
            }
        } else {
            // Heavy attacks share the stage with light ones, so a heavy attack right after one
            // light punch (stage 1) plays attack8, not the opener attack4.
            switch (state.stage) {
                case 1 -> {
                    animationName = "kuuga_attack8";
                    damage = baseDamage * randRange(
                            HenshinConfig.getMightyCombatHeavyMultMin(),
                            HenshinConfig.getMightyCombatHeavyMultMax());
                    applyKnockback = false;
                    cooldown = HEAVY_COOLDOWN_CHAIN;
                    state.stage = 2;
                }
                case 2 -> {
                    animationName = "kuuga_attack6";
                    damage = baseDamage;
                    applyKnockback = true;
                    cooldown = HEAVY_COOLDOWN_CHAIN;
                    state.stage = 3;
                }
                case 3 -> {
                    animationName = "kuuga_attack9";
                    damage = baseDamage * randRange(
                            HenshinConfig.getMightyCombatHeavyMultMin(),
                            HenshinConfig.getMightyCombatHeavyMultMax());
                    applyKnockback = false;
                    cooldown = HEAVY_COOLDOWN_CHAIN;
                    state.stage = 0;
                }
                default -> {
                    animationName = "kuuga_attack4";
                    damage = baseDamage;
                    applyKnockback = false;
                    cooldown = HEAVY_COOLDOWN;
                    state.stage = 1;
                    // 重击首击触发钩子
                    fireFirstPunch(player, true);
                    firstHit = true;
                }
            }
            // Every accepted heavy attack applies 15 ticks of slowness, amplifier 2, with its
            // particles hidden.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 2, true, false));
        }

        // Set only after the cooldown check passes. Each accepted action restarts both the 60-tick
        // timeout and the cooldown.
        state.lastAction = now;
        state.cooldownUntil = now + cooldown;
        sendAnimation(player, animationName);

        // The hit lands 3 ticks after a light or air attack and 5 ticks after a heavy one.
        int hitDelay = action == 0 ? (airborne ? 3 : 3) : 5;
        scheduleHit(player, hitDelay, damage, applyKnockback, firstHit);
    }

    /** 玩家死亡时清理自己的 combo 状态，避免下次重生时连击状态错位。 */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only player deaths clear state. Other entities never have entries.
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
            GenericHenshinMod.LOGGER.debug("MightyCombat: cleared combo state on death for {}",
                    player.getName().getString());
        }
    }

    /**
     * The target area is computed when the task runs, not when it is scheduled, so it follows
     * where the player has moved and is looking since the attack.
     */
    private static void scheduleHit(ServerPlayer player, int delayTicks, float damage, boolean knockback, boolean firstHit) {
        MinecraftServer server = player.server;
        DelayedTaskService.schedule(server, delayTicks, () -> {
            // A player who died or was removed during the delay deals no hit.
            if (player.isRemoved() || !player.isAlive()) return;
            ServerLevel level = player.serverLevel();
            // Only the horizontal look direction moves the strike point, by 0.5 blocks. The box is
            // centred at foot height and reaches 1.75 blocks up and down.
            Vec3 hitPos = player.position().add(
                    player.getLookAngle().x * HIT_FORWARD,
                    0.0,
                    player.getLookAngle().z * HIT_FORWARD);
            AABB box = new AABB(hitPos, hitPos).inflate(HIT_RANGE);
            // Excludes the attacker, its vehicle, dropped items, thrown experience bottles, armor
            // stands and dead entities. Everything else in the box is hit, whatever its direction
            // from the player.
            List<Entity> nearby = level.getEntitiesOfClass(Entity.class, box,
                    entity -> entity != player
                            && entity != player.getVehicle()
                            && !(entity instanceof net.minecraft.world.entity.item.ItemEntity)
                            && !(entity instanceof net.minecraft.world.entity.projectile.ThrownExperienceBottle)
                            && !(entity instanceof net.minecraft.world.entity.decoration.ArmorStand) // 盔甲架不能被攻击
                            && entity.isAlive());
            for (Entity entity : nearby) {
                entity.hurt(player.damageSources().playerAttack(player), damage * DAMAGE_MULTIPLIER);
                if (knockback) {
                    // The push uses the full look vector, vertical part included, so looking up or
                    // down also lifts or drives the target.
                    entity.push(player.getLookAngle().scale(1.5));
                }
            }
            // Effects and the first-hit hook depend only on the box being non-empty, not on
            // whether hurt actually dealt damage.
            if (!nearby.isEmpty()) {
                level.playSound(null, hitPos.x, hitPos.y + 1.0, hitPos.z,
                        SoundEvents.GENERIC_EXPLODE, net.minecraft.sounds.SoundSource.PLAYERS, 0.3f, 1.1f);
                level.sendParticles(ParticleTypes.EXPLOSION, hitPos.x, hitPos.y + 1.0, hitPos.z,
                        1, 0.0, 0.0, 0.0, 0.0);
                if (firstHit) fireCombatFirstHit(player);
            }
        });
    }

    private static void sendAnimation(ServerPlayer player, String animationName) {
        // Sends the attacker's entity id and animation name to every player in the same dimension.
        if (!(player.level() instanceof ServerLevel level)) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(
                level, new PlayerAnimationPacket(player.getId(), animationName));
    }

    /**
     * Public so code outside this service can reset a player's chain.
     */
    public static void clear(UUID uuid) {
        COMBOS.remove(uuid);
    }

    /**
     * stage is 0 to 3. The two timestamps start at Long.MIN_VALUE so the first action is never
     * treated as on cooldown.
     */
    private static final class ComboState {
        int stage;
        long cooldownUntil = Long.MIN_VALUE;
        long lastAction = Long.MIN_VALUE;
    }

    /**
     * volatile so the set-once flag is seen across threads.
     */
    private static volatile boolean debugLogged = false; // 调试用：首次触发检测时打印
}
