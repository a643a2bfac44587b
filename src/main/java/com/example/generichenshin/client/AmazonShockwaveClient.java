/*
 * Builds a one-shot flame burst on the client at the position carried by the payload. First, a
 * ring of 120 flames spawns 1.0 to 1.9 blocks out and drifts sideways around the circle while
 * rising. Then three rings of 60 flames start at growing radii at the payload's height and fly
 * outward, faster for outer rings. Jitter comes from the client level's random source, so each
 * client sees slightly different placement. Failures are logged as warnings instead of being
 * thrown.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.AmazonShockwavePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端冲击波火焰粒子，分两部分：
 *
 * <ol>
 *   <li><b>环绕火焰</b> — 中心周围一圈向上、沿切向飘动的火焰。</li>
 *   <li><b>多层扩散涟漪</b> — 3 层同心圈，越外层起始半径越大、向外速度越快。</li>
 * </ol>
 */
public final class AmazonShockwaveClient {

    /** 环绕火焰粒子数 */
    private static final int AROUND_COUNT = 120;

    /** 涟漪层数 */
    private static final int SHOCKWAVE_LAYERS = 3;

    /** 每层涟漪粒子数 */
    private static final int PER_LAYER = 60;

    private AmazonShockwaveClient() {}

    public static void handle(AmazonShockwavePayload payload, IPayloadContext ctx) {
        // Queued so the particles are added on the client main thread.
        ctx.enqueueWork(() -> {
            try {
                ClientLevel level = Minecraft.getInstance().level;
                // With no level loaded, the payload is dropped silently.
                if (level == null) return;

                double cx = payload.x();
                double cy = payload.y();
                double cz = payload.z();

                // ── 层 1：环绕火焰 ──
                for (int i = 0; i < AROUND_COUNT; i++) {
                    // Gives 120 evenly spaced angles, 3 degrees apart, each jittered by up to
                    // ±0.15 radians.
                    double angle = 2.0 * Math.PI * i / AROUND_COUNT
                            + (level.random.nextDouble() * 0.3 - 0.15);
                    double radius = 1.0 + level.random.nextDouble() * 0.9;
                    double dx = Math.cos(angle);
                    double dz = Math.sin(angle);

                    // Spawn heights run from 0.3 below the centre to 1.3 above it.
                    double spawnY = cy + (level.random.nextDouble() * 1.6 - 0.3);
                    // 水平方向沿切线飘动，并向上升
                    double motionX = -dz * 0.1 + (level.random.nextDouble() * 0.08 - 0.04);
                    // (-dz, dx) is the radius direction turned 90 degrees. At angle 0 a flame
                    // therefore drifts along +z at about 0.1 per tick, plus up to ±0.04 jitter.
                    double motionZ =  dx * 0.1 + (level.random.nextDouble() * 0.08 - 0.04);
                    // Upward speed ranges from 0.12 to 0.30.
                    double motionY = 0.12 + level.random.nextDouble() * 0.18;

                    level.addParticle(
                            ParticleTypes.FLAME,
                            cx + dx * radius,
                            spawnY,
                            cz + dz * radius,
                            motionX, motionY, motionZ);
                }

                // ── 层 2：多层扩散涟漪 ──
                for (int layer = 0; layer < SHOCKWAVE_LAYERS; layer++) {
                    double startRadius = 1.2 + layer * 1.0;     // 1.2 / 2.2 / 3.2
                    // The layer speeds work out to 0.55, 0.95 and 1.35.
                    double speed = 0.55 + layer * 0.4;          // 外层更快
                    for (int i = 0; i < PER_LAYER; i++) {
                        double angle = 2.0 * Math.PI * i / PER_LAYER
                                + layer * 0.35;                  // 每层错开 0.35 弧度
                        double dx = Math.cos(angle);
                        double dz = Math.sin(angle);

                        // Each flame's outward speed is scaled by 0.85 to 1.15, so layer 0 ranges
                        // from about 0.47 to 0.63.
                        double motionX = dx * speed * (0.85 + level.random.nextDouble() * 0.3);
                        double motionZ = dz * speed * (0.85 + level.random.nextDouble() * 0.3);
                        double motionY = 0.15 + level.random.nextDouble() * 0.25;

                        // Ripple flames start flat at the centre height and rise only through
                        // motionY.
                        level.addParticle(
                                ParticleTypes.FLAME,
                                cx + dx * startRadius,
                                cy,
                                cz + dz * startRadius,
                                motionX, motionY, motionZ);
                    }
                }

                // Logs the 120 ring flames and the 3 × 60 = 180 ripple flames.
                GenericHenshinMod.LOGGER.debug(
                        "Amazon: 环绕 {} + 冲击波 {} 火焰粒子 @ ({}, {}, {})",
                        AROUND_COUNT,
                        SHOCKWAVE_LAYERS * PER_LAYER,
                        cx, cy, cz);
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn(
                        "Amazon shockwave client failed: {}", t.toString());
            }
        });
    }
}
