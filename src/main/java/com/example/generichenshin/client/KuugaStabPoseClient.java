/*
 * Tracks a short stab pose window for each entity id, started by a server packet and measured in
 * GUI ticks. It turns that window into an animation time in seconds for callers to sample. Expired
 * windows are dropped lazily when they are next queried.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.KuugaStabPosePacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Kuuga 刺击姿态缓存客户端处理类。
 *
 * <p>处理 {@link KuugaStabPosePacket} 网络包，缓存标记指定（远程）玩家维持刺击姿态。</p>
 */
public final class KuugaStabPoseClient {

    /**
     * Both maps are keyed by entity id and are written and cleared together. STAB_UNTIL holds the
     * GUI tick at which the window ends, and STAB_START holds the tick at which it began.
     */
    private static final Map<Integer, Integer> STAB_UNTIL =
            new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> STAB_START =
            new ConcurrentHashMap<>();
    private static final double WINDOW_ANIM_START = 0.0;
    private static final double WINDOW_ANIM_END = 1.2917;

    private KuugaStabPoseClient() {}

    /**
     * 处理 KuugaStabPosePacket，写入玩家刺击姿态结束时间戳。
     *
     * @param p   服务端发送的刺击姿态包
     * @param ctx 网络负载上下文
     */
    public static void handle(KuugaStabPosePacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                int now = Minecraft.getInstance().gui.getGuiTicks();
                // A zero or negative activeTicks still produces a one-tick window. A repeated
                // packet overwrites both entries, so the sampled time restarts from 0.
                int until = now + Math.max(1, p.activeTicks());
                STAB_UNTIL.put(p.entityId(), until);
                STAB_START.put(p.entityId(), now);
                GenericHenshinMod.LOGGER.info(
                        "Kuuga stab pose window for entity {} ({}t)",
                        p.entityId(), p.activeTicks());
            } catch (Throwable err) {
                GenericHenshinMod.LOGGER.debug(
                        "Kuuga stab pose handler failed: {}", err.toString());
            }
        });
    }

    /**
     * 查询指定（远程）玩家是否处于刺击姿态窗口中。
     */
    public static boolean isStabbing(int entityId) {
        // Any live window samples at 0 or more and a missing or expired one gives -1, so this is
        // true exactly while a window is live. It also removes an expired window as a side effect.
        return sampleAnimTime(entityId) >= WINDOW_ANIM_START;
    }

    /**
     * 返回本地保存的刺击动画当前采样时间（秒）。
     *
     * @return 采样时间（0.0-{@link #WINDOW_ANIM_END}），未刺击时返回 -1
     */
    public static double sampleAnimTime(int entityId) {
        Integer until = STAB_UNTIL.get(entityId);
        if (until == null) return -1.0;
        int now = Minecraft.getInstance().gui.getGuiTicks();
        if (now >= until) {
            STAB_UNTIL.remove(entityId);
            STAB_START.remove(entityId);
            return -1.0;
        }
        Integer start = STAB_START.get(entityId);
        if (start == null) return WINDOW_ANIM_START;
        // Ticks convert at 20 per second: a window started at tick 100 and sampled at tick 110
        // gives 0.5 s. From about 26 ticks onward, the result stays at WINDOW_ANIM_END until the
        // window expires.
        double t = (now - start) / 20.0;
        return Math.min(WINDOW_ANIM_START + t, WINDOW_ANIM_END);
    }

    /**
     * 手动清除指定玩家的刺击姿态状态。
     */
    public static void clear(int entityId) {
        STAB_UNTIL.remove(entityId);
        STAB_START.remove(entityId);
    }
}
