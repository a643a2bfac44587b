/*
 * Finds the nearest living entity that the player is aiming at and spawns a drill entity bound to
 * the player and that target. A coarse box search around the player is narrowed by a true distance
 * check and a view-cone check from the eye. Creative players are never picked.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 555 骑士踢起跳瞬间：锁定正前方最近的生物，生成深红电钻。
 */
public final class DeepRedDrillSpawner {
    /**
     * Used twice: the box search is inflated by RANGE, and then the eye-to-target distance must
     * also be within RANGE. Without the second check, entities in the box corners could be picked
     * up to about 16·√3 ≈ 27.7 blocks away.
     */
    private static final double RANGE = 16.0;
    /** Cosine of the aim cone around the look direction (about ±25°). */
    private static final double AIM_CONE = 0.9;

    private DeepRedDrillSpawner() {}

    /** Returns false when nothing living lies straight ahead, so no drill is spawned. */
    public static boolean trySpawn(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return false;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        LivingEntity target = null;
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(RANGE),
                e -> e != player && e.isAlive() && !(e instanceof Player p && p.isCreative()))) {
            // This aims at the target's mid-height, not its feet, so a tall mob straight ahead
            // still falls inside the cone.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            // The look vector is unit length, so the dot product is the cosine of the angle. For
            // example, a target 10 blocks ahead and 5 to the side gives 10/√125 ≈ 0.894, which is
            // below 0.9, so it is skipped.
            if (to.length() > RANGE || to.normalize().dot(look) < AIM_CONE) continue;
            // The nearest entity is measured from the player's position, not the eye. On a tie,
            // the first one found is kept.
            if (target == null || e.distanceToSqr(player) < target.distanceToSqr(player)) target = e;
        }
        if (target == null) {
            GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 正前方无目标，不生成电钻", player.getName().getString());
            return false;
        }
        DeepRedDrillEntity drill = new DeepRedDrillEntity(GenericHenshinMod.DEEP_RED_DRILL.get(), sl);
        // The owner and target are set before the drill is added, so its first tick already knows
        // them.
        drill.setup(player.getUUID(), target.getUUID());
        // The drill places itself in front of the target on its first tick.
        drill.moveTo(target.getX(), target.getY(), target.getZ(), player.getYRot(), 0f);
        sl.addFreshEntity(drill);
        GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 锁定 {}", player.getName().getString(), target.getName().getString());
        return true;
    }
}
