// Stand-in for the player animation library: a player's animation layers by priority; it advances them each tick.
package com.zigythebird.playeranim.animation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

public class PlayerAnimManager {
    private final List<Layer> layers = new ArrayList<>();

    public synchronized void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public synchronized boolean isActive() {
        for (Layer l : layers) if (l.animation.isActive()) return true;
        return false;
    }

    /** A frame's animation update; a full tick advances every layer. */
    public void handleAnimations(float partialTick, boolean fullTick) {
        if (fullTick) for (IAnimation a : getLayers()) a.tick(partialTick);
    }

    /** The layers, lowest priority first. */
    public synchronized List<IAnimation> getLayers() { return layers.stream().map(Layer::animation).toList(); }

    private record Layer(int priority, IAnimation animation) { }
}
