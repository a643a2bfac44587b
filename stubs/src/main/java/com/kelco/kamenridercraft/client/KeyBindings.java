// Stand-in for the KRC rider mod: its two ability keys.
package com.kelco.kamenridercraft.client;

import net.minecraft.client.KeyMapping;

public class KeyBindings {
    public static final KeyBindings INSTANCE = new KeyBindings();

    // Default keys Z (90) and X (88).
    public final KeyMapping AbilityKeyOne = new KeyMapping("key.kamenridercraft.ability_one", 90, "key.categories.kamenridercraft");
    public final KeyMapping AbilityKeyTwo = new KeyMapping("key.kamenridercraft.ability_two", 88, "key.categories.kamenridercraft");

    private KeyBindings() { }
}
