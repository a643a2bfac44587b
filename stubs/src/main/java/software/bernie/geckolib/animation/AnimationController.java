// Stand-in for GeckoLib: a named animation channel. Each process() asks its handler what to play and remembers it.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private RawAnimation currentAnimation;
    private PlayState playState = PlayState.STOP;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public PlayState process() {
        playState = handler.handle(new AnimationState<>(animatable, this));
        if (playState == PlayState.STOP) currentAnimation = null;
        return playState;
    }

    public void setAnimation(RawAnimation animation) { this.currentAnimation = animation; }

    public String getName() { return name; }
    public int getTransitionTicks() { return transitionTicks; }
    /** The animation playing, or null when the handler stopped it or has not run yet. */
    public RawAnimation getCurrentRawAnimation() { return currentAnimation; }
    public PlayState getPlayState() { return playState; }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
