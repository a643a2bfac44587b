// Stand-in for Minecraft: an explosion rule set by flags: whether entities are harmed and how hard they are pushed.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;

public class SimpleExplosionDamageCalculator extends ExplosionDamageCalculator {
    /**
     * This field and immuneBlocks are never read here; in Minecraft they decide which blocks the
     * blast breaks.
     */
    private final boolean explodesBlocks;
    private final boolean damagesEntities;
    private final Optional<Float> knockbackMultiplier;
    private final Optional<HolderSet<Block>> immuneBlocks;

    public SimpleExplosionDamageCalculator(boolean explodesBlocks, boolean damagesEntities, Optional<Float> knockbackMultiplier,
            Optional<HolderSet<Block>> immuneBlocks) {
        this.explodesBlocks = explodesBlocks;
        this.damagesEntities = damagesEntities;
        this.knockbackMultiplier = knockbackMultiplier;
        this.immuneBlocks = immuneBlocks;
    }

    @Override public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return damagesEntities; }
    @Override public float getKnockbackMultiplier(Entity entity) { return knockbackMultiplier.orElseGet(() -> super.getKnockbackMultiplier(entity)); }
}
