// Stand-in for LWJGL GLFW: the key and mouse-button constants the project uses, and the state of the keyboard and
// mouse, which the launcher sets (there is no window).
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0, GLFW_MOUSE_BUTTON_RIGHT = 1, GLFW_MOUSE_BUTTON_MIDDLE = 2;
    public static final int GLFW_KEY_SPACE = 32, GLFW_KEY_A = 65, GLFW_KEY_C = 67, GLFW_KEY_D = 68, GLFW_KEY_G = 71, GLFW_KEY_H = 72,
            GLFW_KEY_O = 79, GLFW_KEY_R = 82, GLFW_KEY_S = 83, GLFW_KEY_V = 86, GLFW_KEY_W = 87, GLFW_KEY_Z = 90,
            GLFW_KEY_ESCAPE = 256, GLFW_KEY_TAB = 258, GLFW_KEY_LEFT_SHIFT = 340, GLFW_KEY_LEFT_CONTROL = 341,
            GLFW_KEY_RIGHT_SHIFT = 344, GLFW_KEY_RIGHT_CONTROL = 345;

    private static final Set<Integer> KEYS_DOWN = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> BUTTONS_DOWN = ConcurrentHashMap.newKeySet();

    public static int glfwGetKey(long window, int key) { return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE; }

    public static int glfwGetMouseButton(long window, int button) { return BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE; }

    /** The launcher presses (true) or releases (false) a key. */
    public static void setKey(int key, boolean down) { if (down) KEYS_DOWN.add(key); else KEYS_DOWN.remove(key); }

    /** The launcher presses (true) or releases (false) a mouse button. */
    public static void setMouseButton(int button, boolean down) { if (down) BUTTONS_DOWN.add(button); else BUTTONS_DOWN.remove(button); }

    private GLFW() { }
}
