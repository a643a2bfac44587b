// Stand-in for the KRC rider mod: a form item. Used while a belt it fits is worn on the feet, it puts itself in
// that belt's slot and the form changes.
package com.kelco.kamenridercraft.item.base_items;

import java.util.Set;

import com.kelco.kamenridercraft.effects.EffectCore;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RiderFormChangeItem extends Item {
    private final int slot;
    /** Registry paths of the belts this form fits. */
    private final Set<String> belts;

    public RiderFormChangeItem(int slot, Set<String> belts, Properties properties) {
        super(properties);
        this.slot = slot;
        this.belts = belts;
    }

    public boolean isCompatible(RiderDriverItem belt) {
        return belts.contains(BuiltInRegistries.ITEM.getKey(belt).getPath());
    }

    /** Changes the worn belt's form, unless the form is locked; a change holds the form for a second. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!(belt.getItem() instanceof RiderDriverItem driver) || !isCompatible(driver)) return InteractionResultHolder.pass(stack);
        if (player.hasEffect(EffectCore.FORM_LOCK) || player.hasEffect(EffectCore.FORM_TIMEOUT)) return InteractionResultHolder.fail(stack);
        if (!level.isClientSide()) {
            RiderDriverItem.setFormItem(belt, this, slot);
            RiderDriverItem.setUpdateForm(belt);
            player.addEffect(new MobEffectInstance(EffectCore.FORM_TIMEOUT, 20, 0, false, false));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
