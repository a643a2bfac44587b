// Stand-in for Minecraft: one hit of damage: its type, the entity that dealt it and the one that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 sourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 sourcePosition) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.sourcePosition = sourcePosition;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean isDirect() { return causingEntity == directEntity; }
    public Vec3 getSourcePosition() { return sourcePosition != null ? sourcePosition : directEntity != null ? directEntity.position() : null; }
    /**
     * Only in_fire and on_fire count here; Minecraft uses the is_fire damage type tag, which also
     * holds lava.
     */
    public boolean isFire() { return is(DamageTypes.IN_FIRE) || is(DamageTypes.ON_FIRE); }
    /**
     * Only generic_kill counts here; Minecraft's bypasses_invulnerability tag also holds
     * out_of_world.
     */
    public boolean isBypassInvulnerability() { return is(DamageTypes.GENERIC_KILL); }
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
