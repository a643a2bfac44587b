/*
 * Explosion damage rules that behave like the standard calculator, except that the entity whose
 * UUID matches immuneUuid is never damaged. A null UUID means no entity is exempt.
 */
package com.example.generichenshin.service;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;

/**
 * 自定义爆炸伤害计算器：爆炸不伤害指定 UUID 的实体，其余实体照常判定。
 */
public class NoSelfExplosionDamageCalculator extends SimpleExplosionDamageCalculator {
    private final UUID immuneUuid;

    public NoSelfExplosionDamageCalculator(boolean explodesBlocks, boolean damagesEntities, java.util.Optional<Float> knockbackMultiplier, UUID immuneUuid) {
        // The last argument is passed empty, so no block-immunity set is configured.
        super(explodesBlocks, damagesEntities, knockbackMultiplier, java.util.Optional.empty());
        this.immuneUuid = immuneUuid;
    }

    @Override
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        // Skips the explosion only for the exempt entity. Every other entity gets the parent
        // class's decision.
        if (immuneUuid != null && entity != null && entity.getUUID().equals(immuneUuid)) {
            return false;
        }
        return super.shouldDamageEntity(explosion, entity);
    }
}
