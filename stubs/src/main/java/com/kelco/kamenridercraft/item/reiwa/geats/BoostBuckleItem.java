// Stand-in for the KRC rider mod: the Boost buckle, a form item of the Geats belt that also stands for its bike.
package com.kelco.kamenridercraft.item.reiwa.geats;

import java.util.Set;

import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

public class BoostBuckleItem extends RiderFormChangeItem {
    public BoostBuckleItem(int slot, Set<String> belts, Properties properties) { super(slot, belts, properties); }
}
