/*
 * Wraps ServerLevel.explode. It fills in a damage source when the caller passes none and otherwise
 * forwards every argument unchanged, returning the level's Explosion.
 */
package com.example.generichenshin.vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;

public final class GhExplosionHelper {

	private GhExplosionHelper() {
	}

	public static Explosion explodeFancy(ServerLevel level, Entity sourceEntity, DamageSource damageSource, ExplosionDamageCalculator context, double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interactionType) {
		// With a null damageSource, an explosion damage source is built with sourceEntity as both
		// the direct and the causing entity.
		DamageSource finalDamageSource = damageSource == null ? level.damageSources().explosion(sourceEntity, sourceEntity) : damageSource;
		return level.explode(
				sourceEntity,
				finalDamageSource,
				context,
				x,
				y,
				z,
				radius,
				fire,
				interactionType
		);
	}
}
