// Stand-in for Minecraft: an entity with health, effects, attributes and equipment. Taking damage posts the
// damage events; dying posts the death, drop and experience events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private float lastHurt;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public float yBodyRot, yHeadRot;
    private boolean fallFlying;
    private LivingEntity lastHurtByMob;
    public boolean swinging;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.forType(type, defaultAttributes()));
        health = getMaxHealth();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.EMPTY);
            lastEquipment.put(slot, ItemStack.EMPTY);
        }
    }

    /** The base values this kind of entity starts with. */
    protected Map<Holder<Attribute>, Double> defaultAttributes() {
        Map<Holder<Attribute>, Double> m = new LinkedHashMap<>();
        m.put(Attributes.MAX_HEALTH, 20.0);
        m.put(Attributes.MOVEMENT_SPEED, 0.7);
        m.put(Attributes.ARMOR, 0.0);
        m.put(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        m.put(Attributes.SCALE, 1.0);
        m.put(Attributes.GRAVITY, 0.08);
        return m;
    }

    @Override
    public void tick() {
        super.tick();
        if (level() != null && !level().isClientSide()) {
            tickEffects();
            detectEquipmentUpdates();
        }
        if (hurtTime > 0) hurtTime--;
        if (onGround()) fallFlying = false;
        if (isDeadOrDying()) {
            deathTime++;
            if (deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
        }
    }

    private void tickEffects() {
        for (Holder<MobEffect> key : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance inst = activeEffects.get(key);
            // An effect that runs out is dropped silently here, with no MobEffectEvent.Expired as
            // Minecraft posts.
            if (inst != null && !inst.tick(this)) {
                activeEffects.remove(key);
                onEffectRemoved(key);
            }
        }
    }

    /** The absorption that the absorption effect gave ends with it. */
    private void onEffectRemoved(Holder<MobEffect> effect) {
        if (effect.is(MobEffects.ABSORPTION)) setAbsorptionAmount(0);
    }

    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.get(slot);
            // Minecraft also swaps the items' attribute modifiers on a change; this stub only
            // posts the event.
            if (!ItemStack.matches(now, before)) {
                lastEquipment.put(slot, now.copy());
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
            }
        }
    }

    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive(); }

    // Attributes
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getInstance(attribute).getBaseValue(); }

    // Health
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * Minecraft first posts LivingHealEvent, which may change or cancel the amount; this stub
     * heals directly.
     */
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0, amount); }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; }
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }

    /**
     * Takes damage after the invulnerable window, resistance and absorption, posting LivingDamageEvent.Pre and
     * .Post; the entity dies when its health is still 0 after the events.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level() == null || level().isClientSide() || isRemoved() || isDeadOrDying() || isInvulnerableTo(source)) return false;
        if (source.isFire() && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        float dealt;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            dealt = amount;
            lastHurt = amount;
            invulnerableTime = 20;
            hurtTime = 10;
        }
        // No knockback, shield blocking or sound follows a hit in this stub, unlike Minecraft's
        // hurt.
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        // Armor and enchantments lower no damage in this stub, unlike Minecraft; only Resistance
        // does, by 20% per level.
        if (resistance != null) dealt = Math.max(0, dealt * (1 - (resistance.getAmplifier() + 1) * 0.2F));
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, dealt));
        dealt = Math.max(0, pre.getNewDamage());
        float fromAbsorption = Math.min(absorption, dealt);
        absorption -= fromAbsorption;
        float toHealth = dealt - fromAbsorption;
        if (toHealth > 0) setHealth(health - toHealth);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, dealt, toHealth));
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Posts the death event, then the drop and experience events, unless a listener keeps the entity alive. */
    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            // Minecraft just returns when the death event is canceled; this stub also puts health
            // back to 1.
            if (health <= 0) setHealth(1);
            return;
        }
        dead = true;
        if (level() == null) return;
        List<ItemEntity> drops = new ArrayList<>();
        dropAllDeathLoot(source, drops);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) drops.forEach(level()::addFreshEntity);
        // The event's amount is not used; Minecraft spawns experience orbs of that amount.
        NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, source.getEntity() instanceof net.minecraft.world.entity.player.Player p ? p : null, getBaseExperienceReward()));
    }

    /** What this entity leaves behind when it dies: nothing unless a subclass says so. */
    protected void dropAllDeathLoot(DamageSource source, List<ItemEntity> drops) { }

    protected int getBaseExperienceReward() { return 0; }

    public void knockback(double strength, double dx, double dz) {
        strength *= 1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        // Minecraft posts LivingKnockBackEvent before pushing, so listeners can change or cancel
        // it; this stub posts nothing.
        if (strength <= 0) return;
        net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(dx, 0, dz).normalize().scale(strength);
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - dir.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - dir.z);
        hurtMarked = true;
    }

    // Effects
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return getEffect(effect) != null; }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        for (Map.Entry<Holder<MobEffect>, MobEffectInstance> e : activeEffects.entrySet()) if (e.getKey().is(effect)) return e.getValue();
        return null;
    }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /** Asks MobEffectEvent.Applicable first; a stronger or longer instance replaces the one in place. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (level() == null || level().isClientSide()) return false;
        MobEffectEvent.Applicable ev = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance, source));
        if (!ev.getApplicationResult()) return false;
        MobEffectInstance old = getEffect(instance.getEffect());
        // Minecraft merges into the old instance and keeps a weaker but longer one hidden for
        // later; this stub rejects it.
        if (old != null && (old.getAmplifier() > instance.getAmplifier() || old.getAmplifier() == instance.getAmplifier() && old.getDuration() >= instance.getDuration())) return false;
        activeEffects.put(instance.getEffect(), new MobEffectInstance(instance));
        if (old == null) instance.getEffect().value().onEffectStarted(this, instance.getAmplifier());
        if (instance.is(MobEffects.ABSORPTION)) setAbsorptionAmount(Math.max(absorption, 4 * (instance.getAmplifier() + 1)));
        return true;
    }

    /**
     * This stub only puts a copy in the map, with no start hook, absorption or added-effect
     * handling as Minecraft runs.
     */
    public void forceAddEffect(MobEffectInstance instance, Entity source) { activeEffects.put(instance.getEffect(), new MobEffectInstance(instance)); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // Minecraft posts MobEffectEvent.Remove first and keeps the effect if it is canceled; this
        // stub removes at once.
        boolean removed = activeEffects.keySet().removeIf(k -> k.is(effect));
        if (removed) onEffectRemoved(effect);
        return removed;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        new ArrayList<>(activeEffects.keySet()).forEach(this::removeEffect);
        return any;
    }

    // Equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public Iterable<ItemStack> getArmorSlots() { return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD)); }
    public void swing(InteractionHand hand) { swinging = true; }
}
