/*
 * Reports whether a player wears one of two mask items, either in the vanilla head armor slot or
 * in any slot of the item handler reached through the curios item_handler entity capability.
 * hasMaskEquipped checks the head slot first and scans that handler only when the head item does
 * not match. Both paths match an item by its full registry id string.
 */
package com.example.generichenshin.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Compat bridge for KRC's curios delight mask data.
 */
public final class KrcCuriosDelightCompat {
    private static final String MASK_ICHIGO = "krc_curios_delight:ichigo_mask";
    private static final String MASK_V3 = "krc_curios_delight:v3_mask";
    /**
     * The capability is resolved by id only, so a player with no provider under
     * curios:item_handler yields a null handler, which curiosHasMask treats as no mask.
     */
    private static final EntityCapability<IItemHandler, Void> CURIOS_INVENTORY =
            EntityCapability.createVoid(
                    ResourceLocation.fromNamespaceAndPath("curios", "item_handler"),
                    IItemHandler.class);

    private KrcCuriosDelightCompat() {
    }

    public static boolean hasMaskEquipped(Player player) {
        if (player == null) {
            return false;
        }
        Item head = player.getItemBySlot(EquipmentSlot.HEAD).getItem();
        if (isMaskItem(head)) {
            return true;
        }
        return curiosHasMask(player);
    }

    private static boolean isMaskItem(Item item) {
        if (item == null || item == Items.AIR) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) {
            return false;
        }
        // Compared in namespace:path form, e.g. krc_curios_delight:v3_mask, so an item with the
        // same path in another namespace does not match.
        String full = id.toString();
        return MASK_ICHIGO.equals(full) || MASK_V3.equals(full);
    }

    private static boolean curiosHasMask(Player player) {
        try {
            IItemHandler itemHandler = player.getCapability(CURIOS_INVENTORY);
            if (itemHandler == null) {
                return false;
            }
            // Stops at the first matching slot. A handler with zero slots gives false.
            for (int i = 0; i < itemHandler.getSlots(); i++) {
                ItemStack stack = itemHandler.getStackInSlot(i);
                if (isMaskItem(stack.getItem())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // Keep compile and runtime safe when Curios is absent.
        }
        return false;
    }
}
