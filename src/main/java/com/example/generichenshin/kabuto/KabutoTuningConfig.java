/*
 * Holds two volatile switches that other services read on their own threads. They are loaded when
 * the server starts from the kabuto object of the shared config file. After reading, the object is
 * written back with both keys set to their effective values. This makes the file always list them.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.ConfigFileIO;
import com.google.gson.JsonObject;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * 甲斗调校开关：统一配置文件（{@link ConfigFileIO}）里的 {@code kabuto} 对象，服务器启动时读取，
 * 并把补齐默认值后的对象写回；其它顶层键原样保留。
 */
public final class KabutoTuningConfig {
    private KabutoTuningConfig() {}

    /** 变身时召唤绕身飞行的 ZECTER（ZecterHenshinService）。 */
    private static volatile boolean zecterFlight = true;
    /** KRC 原版 kabuto_kick 进行中播放 kabuto.rider_kick 玩家动画（KabutoSkillService）。 */
    private static volatile boolean kickAnimation = true;

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        load();
    }

    /**
     * Synchronized so that two loads cannot interleave their read-modify-write of the shared file.
     */
    public static synchronized void load() {
        JsonObject root = ConfigFileIO.load();
        // A missing or non-object kabuto value is replaced by an empty object. Both switches then
        // keep their current values, which are true on the first load.
        JsonObject k = root.has("kabuto") && root.get("kabuto").isJsonObject() ? root.getAsJsonObject("kabuto") : new JsonObject();
        zecterFlight = bool(k, "zecter_flight", zecterFlight);
        kickAnimation = bool(k, "kick_animation", kickAnimation);
        // Invalid entries are overwritten here. For example, "kick_animation": "no" is saved back
        // as true when the current value is true.
        k.addProperty("zecter_flight", zecterFlight);
        k.addProperty("kick_animation", kickAnimation);
        root.add("kabuto", k);
        ConfigFileIO.save(root);
        GenericHenshinMod.LOGGER.info("KabutoTuningConfig: zecter_flight={}, kick_animation={}", zecterFlight, kickAnimation);
    }

    /** Only a JSON true or false counts; anything else keeps the current value. */
    private static boolean bool(JsonObject o, String key, boolean current) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.getAsJsonPrimitive(key).isBoolean()
                ? o.get(key).getAsBoolean() : current;
    }

    public static boolean isZecterFlightEnabled() { return zecterFlight; }

    public static boolean isKickAnimationEnabled() { return kickAnimation; }
}
