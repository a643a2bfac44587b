/*
 * Spawns the client-side explosion effect from GhEeParticles in layers: a blast wave, a fireball
 * half a block up, and six smoke particles forming a mushroom cloud. Each layer is switched by a
 * compile-time constant and sized by baseScale times EXPLOSION_SCALE.
 */
package com.example.generichenshin.vfx;

import net.minecraft.world.level.Level;

public final class GhExplosionManager {
	public static final boolean SHOW_BLAST_WAVE = true;
	public static final boolean SHOW_FIREBALL = true;
	public static final boolean SHOW_MUSHROOM_CLOUD = true;
	public static final boolean SHOW_SPARKS = true;
	public static final float EXPLOSION_SCALE = 1.0F;
	public static final float EXPLOSION_DURATION = 1.0F;
	public static final float EXPLOSION_OPACITY = 1.0F;
	public static final float SPARK_SIZE = 5.3F;
	public static final float SPARK_OPACITY = 0.7F;
	public static final boolean EMISSIVE = true;
	public static final boolean ALWAYS_SHOW = true;

	private GhExplosionManager() {
	}

	public static void spawnEeParticles(Level level, double x, double y, double z, float baseScale, boolean bright) {
		// Returns early on the server, where addParticle draws nothing, and for a zero or negative
		// scale.
		if (!level.isClientSide() || baseScale <= 0.0F) {
			return;
		}

		float scale = baseScale * EXPLOSION_SCALE;
		// Passed as addParticle's force flag, which asks the client to spawn the particle even at
		// long range.
		boolean forced = ALWAYS_SHOW;

		if (SHOW_BLAST_WAVE) {
			level.addParticle(new GhEeParticleOptions(GhEeParticles.BLASTWAVE.get(), scale), forced, x, y, z, 0.0D, 0.0D, 0.0D);
		}

		if (SHOW_FIREBALL) {
			level.addParticle(new GhEeParticleOptions(GhEeParticles.FIREBALL.get(), scale), forced, x, y + 0.5D, z, 0.0D, 0.0D, 0.0D);
		}

		if (SHOW_MUSHROOM_CLOUD) {
			// The six smoke particles differ only in velocity: one rises slowly, one rises faster,
			// and four rise faster while drifting along +x, -x, +z and -z. With scale 4, smokeBase
			// is 4*0.25/1.85 ≈ 0.54, smokeRise is 4*0.4/1.85 ≈ 0.86, and smokeHorizontal is 0.3.
			double smokeBase = scale * 0.25D / 1.85D;
			double smokeRise = scale * 0.4D / 1.85D;
			double smokeHorizontal = scale * 0.075D;

			GhEeParticleOptions smokeOptions = new GhEeParticleOptions(GhEeParticles.SMOKE.get(), scale);
			level.addParticle(smokeOptions, forced, x, y, z, 0.0D, smokeBase, 0.0D);
			level.addParticle(smokeOptions, forced, x, y, z, 0.0D, smokeRise, 0.0D);
			level.addParticle(smokeOptions, forced, x, y, z, smokeHorizontal, smokeRise, 0.0D);
			level.addParticle(smokeOptions, forced, x, y, z, -smokeHorizontal, smokeRise, 0.0D);
			level.addParticle(smokeOptions, forced, x, y, z, 0.0D, smokeRise, smokeHorizontal);
			level.addParticle(smokeOptions, forced, x, y, z, 0.0D, smokeRise, -smokeHorizontal);
		}

	}
}
