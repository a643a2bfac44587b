// Stand-in for Minecraft: a player's movement input: the held directions, jump and sneak, and the impulses
// computed from them each tick.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    /** Computes the impulses from the held directions; sneaking scales them by sneakingSpeed. */
    public void tick(boolean isSneaking, float sneakingSpeed) {
        forwardImpulse = up == down ? 0.0F : up ? 1.0F : -1.0F;
        leftImpulse = left == right ? 0.0F : left ? 1.0F : -1.0F;
        if (isSneaking) {
            leftImpulse *= sneakingSpeed;
            forwardImpulse *= sneakingSpeed;
        }
    }
}
