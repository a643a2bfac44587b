/*
 * Sends a hit effect to clients for a living entity. Two bursts of pixel particles start from a
 * point inside its bounding box. The first spreads in proportion to the box size, the second in
 * proportion to the entity's current velocity. One options object, with randomized colour and
 * size, is shared by both bursts.
 */
package com.example.generichenshin.vfx;

import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GhVfxManager {
	private static final Random RND = new Random();

	private GhVfxManager() {
	}

	public static void spawnHit(ServerLevel level, LivingEntity entity) {
		if (level == null || entity == null) {
			return;
		}

		AABB bb = entity.getBoundingBox();
		double bigness = bb.getSize();
		// getSize is the mean of the box's three edge lengths. A 0.6×1.8×0.6 box averages 1.0 and
		// gives 16 particles, and small boxes are floored at 12.
		int amt = Math.max(12, Math.round(16.0F * (float) bigness));

		// x and z use the box's centre; y sits 55% up the box.
		Vec3 center = new Vec3((bb.minX + bb.maxX) / 2.0D, bb.minY + bb.getYsize() * 0.55D, (bb.minZ + bb.maxZ) / 2.0D);

		// Red is fixed at 0xFF and blue at 3, while green is random in 99..179, so the start
		// colour varies from red to orange per hit.
		int colorStart = 0xFF0000 | ((99 + RND.nextInt(81)) << 8) | 3;
		int colorEnd = 0xFFB203;
		// Draws a random size in [0, 0.1) and floors it at 0.02. The same value fills the start,
		// mid and end scales, so the size stays constant.
		float scale = Math.max(0.02F, 0.1F * RND.nextFloat());

		GhVfxParticleOptions particle = new GhVfxParticleOptions(
				GhVfxParticles.GH_PIXEL.get(),
				colorStart,
				colorEnd,
				scale,
				scale,
				scale,
				50,
				0.85F,
				0.0F,
				30,
				1.0F,
				0.67F
		);

		// With a positive count, clients scatter the particles by the three offsets, and the final
		// argument is the speed.
		level.sendParticles(
				particle,
				center.x,
				center.y,
				center.z,
				amt,
				0.25F * (float) bigness,
				0.25F * (float) bigness,
				0.25F * (float) bigness,
				1.0D
		);

		// Each axis spreads by half the absolute velocity plus 0.5, so an entity at rest still
		// gets a 0.5 spread.
		Vec3 deltaMovement = entity.getDeltaMovement();
		level.sendParticles(
				particle,
				center.x,
				center.y,
				center.z,
				amt,
				(float) (Math.abs(deltaMovement.x) * 0.5D + 0.5D),
				(float) (Math.abs(deltaMovement.y) * 0.5D + 0.5D),
				(float) (Math.abs(deltaMovement.z) * 0.5D + 0.5D),
				1.0D
		);
	}
}
