/*
 * Plays and stops server-chosen animations on one dedicated layer of a player's animation stack,
 * and keeps the local player's animation moving while time is paused. The layer is normally
 * created by a factory that registerLayerFactory registers once. handle also attaches the layer
 * directly when a player lacks it, while handleStop and onDeath act only on a layer that already
 * exists. Both creation paths build a controller whose state handler returns STOP, at the same
 * priority. A client tick hook compares the local player's tickCount with the value stored on the
 * previous tick. When the count has not moved and the Timeclock compat reports a pause, the hook
 * drives the animation processor by hand.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 玩家动画协议客户端处理器
 *
 * <p>处理 {@link PlayerAnimationPacket} / {@link StopPlayerAnimationPacket}，
 * 并通过 {@link PlayerAnimationAccess#getPlayerAnimationLayer} 获取的 Kuuga 专用图层播放或停止动画。
 * 通过 {@link PlayerAnimationFactory#ANIMATION_DATA_FACTORY} 注册该图层。</p>
 */
public final class PlayerAnimationClient {

    /**
     * This id is used both when registering the factory and in every layer lookup and attach in
     * this class, so all of them refer to the same layer.
     */
    public static final ResourceLocation KUUGA_LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_layer");
    // Kuuga 动画图层的优先级
    private static final int KUUGA_LAYER_PRIORITY = 18500;

    /**
     * This flag turns every call to registerLayerFactory after the first into a no-op.
     */
    private static volatile boolean factoryRegistered = false;

    // 时间暂停保活：记录上一 tick 的 tickCount，用于判断玩家是否被 Timeclock 冻结
    // 被冻结时 tickCount 不递增，此时手动推进动画处理器以避免动画卡住
    private static final Map<Integer, Integer> LAST_TICK_COUNT = new ConcurrentHashMap<>();
    /**
     * Makes the keep-alive log appear once per pause. It is reset on any tick that is not frozen,
     * so the next pause logs again.
     */
    private static volatile boolean timePauseLogged = false;

    private PlayerAnimationClient() {}

    /**
     * 处理 PlayerAnimationPacket
     *
     * @param p   服务端发送的动画包
     * @param ctx 网络负载上下文
     */
    public static void handle(PlayerAnimationPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                if (Minecraft.getInstance().level == null) return;
                var ent = Minecraft.getInstance().level.getEntity(p.entityId());
                if (!(ent instanceof AbstractClientPlayer player)) {
                    GenericHenshinMod.LOGGER.warn(
                            "PlayerAnimationClient: entity {} not an AbstractClientPlayer",
                            p.entityId());
                    return;
                }

                // Attaching the layer here lets an animation packet play even for a player whose
                // layer the factory did not add.
                ensureLayer(player);

                IAnimation layerAnim = PlayerAnimationAccess
                        .getPlayerAnimationLayer(player, KUUGA_LAYER_ID);
                if (layerAnim instanceof PlayerAnimationController controller) {
                    // Clearing modifiers first keeps fade modifiers left by an earlier packet from
                    // stacking on top of the new one.
                    controller.removeAllModifiers();

                    // Crossfades into the named animation over 3 ticks with linear easing. The
                    // name is resolved under the generic_henshin namespace, and the returned flag
                    // is only logged.
                    boolean ok = controller.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(3, EasingType.LINEAR),
                            ResourceLocation.fromNamespaceAndPath("generic_henshin", p.animationName()),
                            true);
                    GenericHenshinMod.LOGGER.info("Kuuga player animation '{}' -> {} (loaded={})",
                            p.animationName(), player.getName().getString(), ok);
                } else {
                    GenericHenshinMod.LOGGER.warn(
                            "Kuuga animation layer missing for {} (layer={})",
                            player.getName().getString(), layerAnim);
                }

            } catch (Throwable err) {
                GenericHenshinMod.LOGGER.warn(
                        "PlayerAnimationClient failed to play {}: {}",
                        p.animationName(), err.toString());
            }
        });
    }

    public static void handleStop(StopPlayerAnimationPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                if (Minecraft.getInstance().level == null) return;
                var ent = Minecraft.getInstance().level.getEntity(p.entityId());
                // No layer is attached on this path, so a stop for a player who never had the
                // layer ends without any action.
                if (!(ent instanceof AbstractClientPlayer player)) return;

                IAnimation layerAnim = PlayerAnimationAccess
                        .getPlayerAnimationLayer(player, KUUGA_LAYER_ID);
                if (layerAnim instanceof PlayerAnimationController controller) {
                    boolean ok = controller.stopTriggeredAnimation();
                    GenericHenshinMod.LOGGER.info("Stopped kuuga henshin animation for {} (stopped={})",
                            player.getName().getString(), ok);
                }
            } catch (Throwable err) {
                GenericHenshinMod.LOGGER.warn(
                        "PlayerAnimationClient failed to stop animation: {}", err.toString());
            }
        });
    }

    /**
     * 玩家死亡时清除保活记录并停止 Kuuga 图层上的动画。
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof AbstractClientPlayer p) {
            try {
                // Dropping the stored tick count means that a later sample for this id starts
                // fresh, with no stale value to compare against.
                LAST_TICK_COUNT.remove(p.getId());
                var layer = PlayerAnimationAccess.getPlayerAnimationLayer(p, KUUGA_LAYER_ID);
                if (layer instanceof PlayerAnimationController ctrl) {
                    ctrl.stopTriggeredAnimation();
                }
            } catch (Throwable err) {
                GenericHenshinMod.LOGGER.warn("PlayerAnimationClient death cleanup failed: {}", err.toString());
            }
        }
    }

    /**
     * 时间操纵保活：当玩家 tickCount 未推进且时间系统处于暂停状态时，
     * 手动推进其动画处理器。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            var mc = Minecraft.getInstance();
            LocalPlayer lp = mc.player;
            if (lp == null || mc.level == null) return;
            int id = lp.getId();
            int currentTick = lp.tickCount;
            // A tickCount of zero or less gives no usable sample, so the entry is dropped and the
            // next positive value starts a new comparison.
            if (currentTick <= 0) {
                LAST_TICK_COUNT.remove(id);
                return;
            }

            // put returns the previous value, and a missing one means the first sample never
            // counts as frozen. prev is unboxed for the comparison, so values are compared: a
            // stored 500 and a current 500 mark the tick as frozen.
            Integer prev = LAST_TICK_COUNT.put(id, currentTick);
            boolean tickFrozen = prev != null && prev == currentTick;

            if (tickFrozen && TimeclockCompat.isTimePaused(lp.level())) {
                advanceFrozenAnimation(lp);
            } else {
                timePauseLogged = false;
            }
        } catch (Throwable ignored) {
        }
    }

    private static void advanceFrozenAnimation(LocalPlayer lp) {
        try {
            if (!(lp instanceof IAnimatedPlayer animatable)) return;
            PlayerAnimManager am = animatable.playerAnimLib$getAnimManager();
            // Nothing is advanced when the manager is absent or reports no active animation.
            if (am == null || !am.isActive()) return;

            if (!timePauseLogged) {
                timePauseLogged = true;
                GenericHenshinMod.LOGGER.info("Player animation keep-alive engaged (time manipulation detected, timeScale={})",
                        TimeclockCompat.getTimeScale(lp.level()));
            }

            // This runs once for each client tick the player spends frozen while time is paused,
            // so the animation keeps moving even though tickCount has stalled.
            animatable.playerAnimLib$getAnimProcessor().handleAnimations(0.0F, true);
        } catch (Throwable err) {
            GenericHenshinMod.LOGGER.debug("Player animation keep-alive failed: {}", err.toString());
        }
    }

    /**
     * 注册 PlayerAnimLib 自定义 Kuuga 动画图层（只注册一次）。
     */
    public static void registerLayerFactory() {
        if (!factoryRegistered) {
            // The library calls this constructor to build a controller for each player it sets up.
            // The controller's state handler always returns STOP, matching the one that
            // ensureLayer builds.
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                    KUUGA_LAYER_ID,
                    KUUGA_LAYER_PRIORITY,
                    (player) -> new PlayerAnimationController(player, (c, data, sc) -> PlayState.STOP));
            factoryRegistered = true;
            GenericHenshinMod.LOGGER.info("Registered kuuga player animation layer factory");
        }
    }

    /**
     * 如果目标玩家缺少 Kuuga 动画层则手动补上。
     */
    private static void ensureLayer(AbstractClientPlayer player) {
        boolean exists = PlayerAnimationAccess
                .getPlayerAnimationLayer(player, KUUGA_LAYER_ID) instanceof PlayerAnimationController;
        if (!exists) {
            PlayerAnimManager mgr = PlayerAnimationAccess.getPlayerAnimManager(player);
            mgr.addAnimLayer(
                    KUUGA_LAYER_PRIORITY,
                    new PlayerAnimationController(player, (c, data, sc) -> PlayState.STOP));
            GenericHenshinMod.LOGGER.info("Manually attached kuuga animation layer to {}",
                    player.getName().getString());
        }
    }

    /**
     * 踢准备阶段的播放速度乘数，目前固定为 1.0。
     */
    private static float kickPrepSpeed(String p) {
        return 1.0f; // kick_prep 不压速
    }
}
