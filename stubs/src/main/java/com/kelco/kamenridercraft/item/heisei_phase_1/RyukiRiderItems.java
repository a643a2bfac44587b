// Stand-in for the KRC rider mod: the Ryuki-series visors, weapons and advent cards. Weapon cards name the weapons
// they call up; the contract cards name none.
package com.kelco.kamenridercraft.item.heisei_phase_1;

import java.util.Arrays;

import com.kelco.kamenridercraft.item.heisei_phase_1.ryuki.AdventCardItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RyukiRiderItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "kamenridercraft");

    public static final DeferredHolder<Item, Item> DRAG_VISOR = weapon("drag_visor"), DRAG_VISOR_ZWEI = weapon("drag_visor_zwei"),
            DARK_VISOR = weapon("dark_visor"), DARK_SHIELD = weapon("dark_shield"),
            BLACK_DRAG_VISOR = weapon("black_drag_visor"), BLACK_DRAG_VISOR_ZWEI = weapon("black_drag_visor_zwei"),
            DRAG_SABER = weapon("drag_saber"), DRAG_CLAW = weapon("drag_claw"), WING_LANCER = weapon("wing_lancer"),
            BLACK_DRAG_SABER = weapon("black_drag_saber");

    // Cards come after the weapons, so the weapons are registered when a card is made.
    public static final DeferredHolder<Item, Item> DRAGREDER_ADVENT = card("dragreder_advent"), DARKWING_ADVENT = card("darkwing_advent"),
            DRAGBLACKER_ADVENT = card("dragblacker_advent"),
            SWORD_VENT = card("sword_vent", DRAG_SABER), STRIKE_VENT = card("strike_vent", DRAG_CLAW),
            KNIGHT_SWORD_VENT = card("knight_sword_vent", WING_LANCER), RYUGA_SWORD_VENT = card("ryuga_sword_vent", BLACK_DRAG_SABER);

    private static DeferredHolder<Item, Item> weapon(String id) {
        return ITEMS.register(id, () -> new Item(new Item.Properties().durability(500)));
    }

    @SafeVarargs
    private static DeferredHolder<Item, Item> card(String id, DeferredHolder<Item, Item>... weapons) {
        return ITEMS.register(id, () -> new AdventCardItem(Arrays.stream(weapons).map(DeferredHolder::get).toList(), new Item.Properties().stacksTo(1)));
    }

    private RyukiRiderItems() { }
}
