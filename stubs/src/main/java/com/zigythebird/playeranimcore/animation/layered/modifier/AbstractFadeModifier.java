// Stand-in for the player animation library: blends an animation in over a number of ticks.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.easing.EasingType;

public abstract class AbstractFadeModifier {
    protected final int length;
    private int elapsed;

    protected AbstractFadeModifier(int length) { this.length = length; }

    public static AbstractFadeModifier standardFadeIn(int length, EasingType easing) {
        return new AbstractFadeModifier(length) {
            @Override protected float weightAt(float progress) { return easing.apply(progress); }
        };
    }

    /** Weight of the new animation, 0 to 1, at this share of the fade. */
    protected abstract float weightAt(float progress);

    public void tick() { if (elapsed < length) elapsed++; }

    public float getWeight() { return weightAt(length <= 0 ? 1.0F : (float) elapsed / length); }

    public boolean isFinished() { return elapsed >= length; }

    public int getLength() { return length; }
}
