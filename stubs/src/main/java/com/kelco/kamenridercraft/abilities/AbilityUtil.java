// Stand-in for the KRC rider mod: starts, runs and ends the rider abilities. Starting one needs a transformed
// rider, no cooldown, no running ability and enough meter; it then runs one move per server tick for a fixed number
// of ticks. Cooldowns count down and the meter slowly refills while idle.
package com.kelco.kamenridercraft.abilities;

import java.util.Map;

import com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection;
import com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks;
import com.kelco.kamenridercraft.abilities.punches.GenericRiderPunches;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.world.attribute.Attributes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AbilityUtil {
    /** Meter cost, length in ticks, and the move each tick runs: k kick, p punch, g ground punch, ' ' none. */
    private record Ability(int cost, int length, char move) { }

    private static final Map<String, Ability> ABILITIES = Map.of(
            "rider_kick", new Ability(100, 30, 'k'), "kabuto_kick", new Ability(100, 20, 'k'), "kiva_kick", new Ability(100, 30, 'k'),
            "wizard_kick_flame", new Ability(100, 30, 'k'), "joker_memory_kick", new Ability(100, 30, 'k'),
            "rider_punch", new Ability(100, 15, 'p'), "ground_rider_punch", new Ability(100, 20, 'g'));
    /** An ability set by name from outside that this table does not know just runs out. */
    private static final Ability UNKNOWN = new Ability(0, 20, ' ');
    public static final int COOLDOWN_TICKS = 100;

    private AbilityUtil() { }

    public static void calculateAbility(LivingEntity entity, String name) {
        Ability ability = ABILITIES.get(name);
        if (ability == null || entity.level().isClientSide() || !isTransformed(entity)) return;
        if (entity.getData(AttachmentTypes.ABILITY_COOLDOWN) > 0 || !entity.getData(AttachmentTypes.USED_ABILITY).isEmpty()) return;
        boolean free = entity instanceof Player p && p.isCreative();
        AttributeInstance meter = entity.getAttribute(Attributes.ABILITY_METER);
        if (!free && (meter == null || meter.getValue() < ability.cost)) return;
        if (!free) meter.setBaseValue(meter.getBaseValue() - ability.cost);
        AbilityHitDetection.forget(entity);
        entity.setData(AttachmentTypes.USED_ABILITY, name);
        entity.setData(AttachmentTypes.ABILITY_TICK, 1);
        entity.setData(AttachmentTypes.ABILITY_COOLDOWN, COOLDOWN_TICKS);
    }

    /** Sets the running ability and its tick; cancelling to "" also lifts the cooldown the ability started. */
    public static void cancelAbility(LivingEntity entity, String name, int tick) {
        entity.setData(AttachmentTypes.USED_ABILITY, name);
        entity.setData(AttachmentTypes.ABILITY_TICK, tick);
        if (name.isEmpty()) {
            entity.setData(AttachmentTypes.ABILITY_COOLDOWN, 0);
            AbilityHitDetection.forget(entity);
        }
    }

    /** Belt on the feet and that belt's helmet, chestplate and leggings worn. */
    private static boolean isTransformed(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof RiderDriverItem d
                && entity.getItemBySlot(EquipmentSlot.HEAD).is(d.helmet) && entity.getItemBySlot(EquipmentSlot.CHEST).is(d.chestplate)
                && entity.getItemBySlot(EquipmentSlot.LEGS).is(d.leggings);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels())
            for (Entity e : level.getAllEntities()) if (e instanceof LivingEntity living && living.isAlive()) tick(living);
    }

    private static void tick(LivingEntity entity) {
        int cooldown = entity.getData(AttachmentTypes.ABILITY_COOLDOWN);
        if (cooldown > 0) entity.setData(AttachmentTypes.ABILITY_COOLDOWN, cooldown - 1);
        String used = entity.getData(AttachmentTypes.USED_ABILITY);
        if (used.isEmpty()) {
            refill(entity, cooldown);
            return;
        }
        Ability ability = ABILITIES.getOrDefault(used, UNKNOWN);
        int t = Math.max(1, entity.getData(AttachmentTypes.ABILITY_TICK));
        entity.setData(AttachmentTypes.ABILITY_TICK, t);
        switch (ability.move) {
            case 'k' -> GenericRiderKicks.genericRiderKick(entity);
            case 'p' -> GenericRiderPunches.genericRiderPunch(entity);
            case 'g' -> GenericRiderPunches.groundRiderPunch(entity);
            default -> { }
        }
        // A move taken over or cancelled during its tick leaves the state to whoever did it.
        if (!used.equals(entity.getData(AttachmentTypes.USED_ABILITY))) return;
        if (t < ability.length) {
            entity.setData(AttachmentTypes.ABILITY_TICK, t + 1);
            return;
        }
        entity.setData(AttachmentTypes.USED_ABILITY, "");
        entity.setData(AttachmentTypes.ABILITY_TICK, 0);
        AbilityHitDetection.forget(entity);
    }

    /** One point a second towards the maximum, while no cooldown runs. */
    private static void refill(LivingEntity entity, int cooldown) {
        AttributeInstance meter = entity.getAttribute(Attributes.ABILITY_METER), max = entity.getAttribute(Attributes.MAX_ABILITY_METER);
        if (cooldown == 0 && entity.tickCount % 20 == 0 && meter != null && max != null && meter.getValue() < max.getValue())
            meter.setBaseValue(Math.min(max.getValue(), meter.getBaseValue() + 1));
    }
}
