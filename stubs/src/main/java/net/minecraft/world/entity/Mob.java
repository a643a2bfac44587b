// Stand-in for Minecraft: a living entity with a target and path navigation. Of the game's AI only a hostile mob's
// choice of target runs here: a monster targets the nearest living survival player within its follow range.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private static final double FOLLOW_RANGE = 16.0;
    private final PathNavigation navigation = new PathNavigation();
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        super.tick();
        if (level() == null || level().isClientSide() || getType().getCategory() != MobCategory.MONSTER || !isAlive()) return;
        if (target != null && !canTarget(target)) target = null;
        if (target != null) return;
        for (Player p : level().players()) {
            if (canTarget(p) && (target == null || distanceToSqr(p) < distanceToSqr(target))) target = p;
        }
    }

    /** Alive, in this level, within the follow range, and not a player in creative or spectator mode. */
    private boolean canTarget(LivingEntity e) {
        if (!e.isAlive() || e.level() != level() || distanceToSqr(e) > FOLLOW_RANGE * FOLLOW_RANGE) return false;
        return !(e instanceof Player p) || !p.isCreative() && !p.isSpectator();
    }

    public PathNavigation getNavigation() { return navigation; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean isNoAi() { return true; }
}
