// Stand-in for the player animation library: the layer factories registered by id, with their priorities.
package com.zigythebird.playeranim.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();
    private final Map<ResourceLocation, Registered> factories = new LinkedHashMap<>();

    private PlayerAnimationFactory() { }

    public synchronized void registerFactory(ResourceLocation id, int priority, Function<AbstractClientPlayer, IAnimation> factory) {
        factories.put(id, new Registered(priority, factory));
    }

    synchronized Map<ResourceLocation, Registered> registered() { return Map.copyOf(factories); }

    record Registered(int priority, Function<AbstractClientPlayer, IAnimation> factory) { }
}
