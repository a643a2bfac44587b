// Stand-in for Minecraft: a named key binding with its held state and its count of unconsumed presses. Every
// mapping made is found by name, so the launcher can press, hold and release it.
package net.minecraft.client;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    /** True once for each press not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }
    /** Counts one press. */
    public void click() { clickCount++; }

    public String getName() { return name; }
    public boolean matches(InputConstants.Type type, int keyCode) { return this.type == type && this.keyCode == keyCode; }

    /** The mapping made with this name, or null. */
    public static KeyMapping byName(String name) { return ALL.get(name); }

    public static Collection<KeyMapping> all() { return Collections.unmodifiableCollection(ALL.values()); }

    @Override public String toString() { return name + "[" + category + ", " + type + " " + keyCode + (isDown ? ", down" : "") + "]"; }
}
