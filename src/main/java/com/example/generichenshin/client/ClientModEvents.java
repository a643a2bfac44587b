/*
 * Declares the mod's key bindings. Each binding has a translation key for its name, a default GLFW
 * key and the one shared category.
 */
package com.example.generichenshin.client;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class ClientModEvents {
	private ClientModEvents() {
	}

	/**
	 * Translation key of the category that groups all these bindings in the controls screen.
	 */
	public static final String CATEGORY = "key.categories.generic_henshin";

        /**
         * The GLFW constants are only defaults, and players can rebind them. Code that checks
         * input should therefore query the KeyMapping rather than the raw key.
         */
        public static final KeyMapping HENSHIN = new KeyMapping("key.generic_henshin.henshin", GLFW.GLFW_KEY_H, CATEGORY);
        public static final KeyMapping SAVE_WEAPON = new KeyMapping("key.generic_henshin.save_weapon", GLFW.GLFW_KEY_O, CATEGORY);
        public static final KeyMapping NEXT_FORM = new KeyMapping("key.generic_henshin.next_form", GLFW.GLFW_KEY_R, CATEGORY);
        public static final KeyMapping KICK_TOGGLE = new KeyMapping("key.generic_henshin.kick_toggle", GLFW.GLFW_KEY_TAB, CATEGORY);
        public static final KeyMapping PUNCH = new KeyMapping("key.generic_henshin.punch", GLFW.GLFW_KEY_C, CATEGORY);
        public static final KeyMapping KICK = new KeyMapping("key.generic_henshin.kick", GLFW.GLFW_KEY_V, CATEGORY);
        public static final KeyMapping ELYTRA_BOOST = new KeyMapping("key.generic_henshin.elytra_boost", GLFW.GLFW_KEY_SPACE, CATEGORY);
        /**
         * Opens the item wheel screen (addon/client/ItemWheelScreen).
         */
        public static final KeyMapping ITEM_WHEEL = new KeyMapping("key.generic_henshin.item_wheel", GLFW.GLFW_KEY_G, CATEGORY);
}
