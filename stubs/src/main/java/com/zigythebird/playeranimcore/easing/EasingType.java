// Stand-in for the player animation library: easing curves over 0..1.
package com.zigythebird.playeranimcore.easing;

import java.util.function.UnaryOperator;

public enum EasingType {
    LINEAR(t -> t);

    private final UnaryOperator<Float> curve;

    EasingType(UnaryOperator<Float> curve) { this.curve = curve; }

    public float apply(float t) { return curve.apply(t); }
}
