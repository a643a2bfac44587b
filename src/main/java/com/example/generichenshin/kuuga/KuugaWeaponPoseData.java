/*
 * Loads keyframed weapon pose channels from a JSON resource the first time a pose is requested,
 * then applies them to a PoseStack at a given keyframe time. ensureLoaded reads the resource once
 * and fills three time-sorted maps through parseChannel. apply and applyHand both call it first,
 * then use sample to interpolate each channel. The static maps and the two flags are shared by
 * every caller, and a failed load is never retried, so after one every later call does nothing.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * 空我武器姿态关键帧数据（从 kuuga_jn1_weapon.json 读取）：
 *   rotation[t]      = (rx, ry, rz)   旋转角度（度），按 ZP → XP → YP 顺序应用
 *   position[t]      = (dx, dy, dz)   旋转之后的平移，单位 1/16 方块
 *   waistPosition[t] = (dx, dy, dz)   旋转之前的平移，单位 1/16 方块
 *
 * apply(t, PoseStack) 依次应用 waistPosition、rotation、position；
 * applyHand(t, PoseStack) 只应用 rotation。
 *
 * 三个 channel 都允许「时间越界」：取第一个 entry 或最后一个 entry；中间时间线性插值。
 */
public final class KuugaWeaponPoseData {

    /**
     * Resolved through the client's resource manager, so loading needs a running Minecraft client
     * instance.
     */
    private static final ResourceLocation WEAPON_JSON =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_jn1_weapon.json");

    /**
     * Keyed by keyframe time; TreeMap keeps the keys in numeric order, which sample relies on when
     * it walks the entries to find the frames around t. A channel absent from the JSON stays
     * empty.
     */
    private static Map<Double, float[]> ROT_KEYS = new TreeMap<>();
    private static Map<Double, float[]> POS_KEYS = new TreeMap<>();
    private static Map<Double, float[]> WAIST_POS_KEYS = new TreeMap<>();

    /**
     * Once either flag is set, ensureLoaded returns at once, so a missing or broken resource stays
     * failed for the rest of the run.
     */
    private static boolean LOADED = false;
    private static boolean LOAD_FAILED = false;

    private KuugaWeaponPoseData() {}

    /** 懒加载 JSON：从 resource pack 读 kuuga_jn1_weapon.json */
    private static void ensureLoaded() {
        if (LOADED || LOAD_FAILED) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource res = mc.getResourceManager().getResource(WEAPON_JSON).orElse(null);
            if (res == null) {
                LOAD_FAILED = true;
                return;
            }
            JsonObject root;
            // try-with-resources closes the reader even when parsing throws; a root that is not a
            // JSON object throws here and is caught below as a load failure.
            try (BufferedReader reader = res.openAsReader()) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // 手腕系：rotation / position
            if (root.has("rotation")) ROT_KEYS = parseChannel(root.getAsJsonObject("rotation"));
            if (root.has("position")) POS_KEYS = parseChannel(root.getAsJsonObject("position"));
            // 腰部系：waistPosition
            if (root.has("waistPosition")) WAIST_POS_KEYS = parseChannel(root.getAsJsonObject("waistPosition"));
            LOADED = true;
            GenericHenshinMod.LOGGER.debug("Kuuga wq weapon pose loaded: rot={} pos={} waist={}",
                    ROT_KEYS.size(), POS_KEYS.size(), WAIST_POS_KEYS.size());
        } catch (Throwable t) {
            LOAD_FAILED = true;
            GenericHenshinMod.LOGGER.warn("Kuuga wq weapon pose load failed: {}", t.toString());
        }
    }

    private static Map<Double, float[]> parseChannel(JsonObject ch) {
        Map<Double, float[]> keys = new TreeMap<>();
        // A key such as "0.5" becomes the time 0.5; an entry whose key is not a number or whose
        // value is not an array is skipped silently. Arrays shorter than three leave the missing
        // components at 0, and extra elements are ignored.
        for (String k : ch.keySet()) {
            try {
                double t = Double.parseDouble(k);
                JsonArray arr = ch.getAsJsonArray(k);
                float[] v = new float[3];
                for (int i = 0; i < 3 && i < arr.size(); i++) {
                    v[i] = arr.get(i).getAsFloat();
                }
                keys.put(t, v);
            } catch (Throwable ignored) {}
        }
        return keys;
    }

    /**
     * 应用腰部平移（waistPosition），再应用 rotation 与 position。
     * rotation 与 position 只有两者都有关键帧时才应用。
     */
    public static void apply(double keyframeTime, PoseStack stack) {
        ensureLoaded();
        if (!LOADED || stack == null) return;

        // waistPosition：单位 1/16 方块
        float[] wpos = sample(WAIST_POS_KEYS, keyframeTime);
        if (wpos != null) {
            stack.translate(wpos[0] / 16.0f, wpos[1] / 16.0f, wpos[2] / 16.0f);
        }

        // rotation: rx / ry / rz（度），按 Z → X → Y 顺序
        // position: dx / dy / dz，单位 1/16 方块，在旋转之后平移
        float[] rot = sample(ROT_KEYS, keyframeTime);
        float[] pos = sample(POS_KEYS, keyframeTime);
        // Each PoseStack call post-multiplies, so position moves along the already rotated axes.
        // If either channel is empty, neither is applied, but waistPosition above still is.
        if (rot != null && pos != null) {
            stack.mulPose(Axis.ZP.rotationDegrees(rot[2]));
            stack.mulPose(Axis.XP.rotationDegrees(rot[0]));
            stack.mulPose(Axis.YP.rotationDegrees(rot[1]));
            stack.translate(pos[0] / 16.0f, pos[1] / 16.0f, pos[2] / 16.0f);
        }
    }

    /**
     * applyHand：只应用 rotation（不含 waistPosition 与 position），
     * 按 Z → X → Y 顺序做旋转。
     */
    public static void applyHand(double keyframeTime, PoseStack stack) {
        ensureLoaded();
        if (!LOADED || stack == null) return;

        float[] rot = sample(ROT_KEYS, keyframeTime);
        if (rot == null) return;

        float rx = rot[0];
        float ry = rot[1];
        float rz = rot[2];
        stack.mulPose(Axis.ZP.rotationDegrees(rz));
        stack.mulPose(Axis.XP.rotationDegrees(rx));
        stack.mulPose(Axis.YP.rotationDegrees(ry));
    }

    /**
     * 给定关键帧时间 t，从 entries 里采样最相邻的两帧做线性插值。
     * 越界：取首或末端点值（不外插）。
     */
    private static float[] sample(Map<Double, float[]> entries, double t) {
        if (entries.isEmpty()) return null;
        Map.Entry<Double, float[]> prev = null;
        Map.Entry<Double, float[]> next = null;
        // Walking keys in ascending order, prev ends as the last key <= t and next as the first
        // key > t, and the loop stops at next. Example: keys 0 -> (0,0,0) and 10 -> (10,20,30) at
        // t = 2.5 give frac 0.25 and the result (2.5, 5, 7.5).
        for (Map.Entry<Double, float[]> e : entries.entrySet()) {
            if (e.getKey() <= t) prev = e;
            if (e.getKey() > t && next == null) { next = e; break; }
        }
        // The endpoint cases return the stored array itself rather than a copy, so callers must
        // not modify the result.
        if (prev == null) return entries.values().iterator().next(); // 早于第一帧，取第一帧
        if (next == null) return prev.getValue();                    // 晚于末帧，取末帧
        double span = next.getKey() - prev.getKey();
        if (span <= 0) return prev.getValue();
        float frac = (float) ((t - prev.getKey()) / span);
        float[] a = prev.getValue();
        float[] b = next.getValue();
        return new float[]{
                a[0] + (b[0] - a[0]) * frac,
                a[1] + (b[1] - a[1]) * frac,
                a[2] + (b[2] - a[2]) * frac,
        };
    }
}
