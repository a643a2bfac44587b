package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.example.generichenshin.service.MobSkillService;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

/**
 * Mob Champions 盔甲保护：KRC 骑士怪人、或已穿 KRC 盔甲的怪物，被 Mob Champions 换上别的盔甲时，
 * 把原来的盔甲穿回去。Active only while that mod is loaded and mobChampionArmorProtectEnabled is on.
 */
public final class MobChampionCompat {
    private static final String MOB_CHAMPIONS_ID = "mobchampions";

    private MobChampionCompat() {}

    /**
     * Undone: a KRC piece replaced by a non-KRC one, and any non-KRC piece put into an empty slot
     * of a KRC mob. Emptying a slot, or one KRC piece for another (a rider mob's own form change),
     * is left alone.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!HenshinConfig.isMobChampionArmorProtectEnabled() || !ModList.get().isLoaded(MOB_CHAMPIONS_ID)) return;
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
        if (event.getSlot().getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return;
        ItemStack from = event.getFrom();
        ItemStack to = event.getTo();
        if (to.isEmpty() || isKrcItem(to)) return;
        if (!isKrcItem(from) && !(from.isEmpty() && isKrcMob(mob))) return;
        // Setting the slot back raises one more change event, whose new stack is empty or KRC,
        // so it passes untouched.
        mob.setItemSlot(event.getSlot(), from.copy());
        GenericHenshinMod.LOGGER.debug("MobChampionCompat: kept {} on {}", from.getItem(), mob.getType());
    }

    private static boolean isKrcMob(Mob mob) {
        String typeId = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()));
        return MobChampionsLink.isKrcMobTypeId(typeId)
                || MobSkillService.isRiderMobClassName(mob.getType().getBaseClass().getSimpleName());
    }

    private static boolean isKrcItem(ItemStack stack) {
        return !stack.isEmpty() && "kamenridercraft".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }
}
