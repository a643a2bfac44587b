// Stand-in for the KRC rider mod: an advent card, naming the weapons it calls up (none for a contract card).
package com.kelco.kamenridercraft.item.heisei_phase_1.ryuki;

import java.util.List;

import net.minecraft.world.item.Item;

public class AdventCardItem extends Item {
    private final List<Item> weapons;

    public AdventCardItem(List<Item> weapons, Properties properties) {
        super(properties);
        this.weapons = weapons;
    }
}
