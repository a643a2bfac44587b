// Stand-in for the KRC rider mod: a rider belt, worn on the feet. It names its armor and base form, and keeps the
// form item of each slot in the stack's custom data.
package com.kelco.kamenridercraft.item.base_items;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class RiderDriverItem extends Item {
    public Item helmet, chestplate, leggings;
    public Item baseFormItem, armorFormItem;
    public int numBaseFormItems = 1;
    public String riderName;
    protected List<Item> extraBaseFormItem;

    public RiderDriverItem(String riderName, Item helmet, Item chestplate, Item leggings, Item baseFormItem, List<Item> extraBaseFormItem, Properties properties) {
        super(properties);
        this.riderName = riderName;
        this.helmet = helmet;
        this.chestplate = chestplate;
        this.leggings = leggings;
        this.baseFormItem = this.armorFormItem = baseFormItem;
        this.extraBaseFormItem = extraBaseFormItem;
    }

    /** The form item in the slot; slot 1 holds the belt's base form until another is put there. */
    public static Item getFormItem(ItemStack belt, int slot) {
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        String id = data == null ? "" : data.getUnsafe().getString("form_item_" + slot);
        if (!id.isEmpty()) return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        return slot == 1 && belt.getItem() instanceof RiderDriverItem d ? d.baseFormItem : null;
    }

    public static void setFormItem(ItemStack belt, Item formItem, int slot) {
        edit(belt, tag -> tag.putString("form_item_" + slot, BuiltInRegistries.ITEM.getKey(formItem).toString()));
    }

    /** Marks the belt so its armor takes on the form now held. */
    public static void setUpdateForm(ItemStack belt) {
        edit(belt, tag -> tag.putBoolean("Update_form", true));
    }

    /** Puts every slot back to its default form. */
    public static void resetFormItem(ItemStack belt) {
        edit(belt, tag -> {
            for (String key : List.copyOf(tag.getAllKeys())) if (key.startsWith("form_item_")) tag.remove(key);
            tag.putBoolean("Update_form", true);
        });
    }

    private static void edit(ItemStack belt, java.util.function.Consumer<CompoundTag> change) {
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        change.accept(tag);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
