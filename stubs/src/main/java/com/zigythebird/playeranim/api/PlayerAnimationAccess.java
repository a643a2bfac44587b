// Stand-in for the player animation library: each client player's animation manager and its layers by id. A
// player's manager is made on first access; every layer registered with the factory is then made for that player
// (layers registered later are made on their next access).
package com.zigythebird.playeranim.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerData> PLAYERS = new ConcurrentHashMap<>();

    public static PlayerAnimManager getPlayerAnimManager(AbstractClientPlayer player) { return data(player).manager; }

    /** The player's layer registered under the id; null when no factory has that id. */
    public static IAnimation getPlayerAnimationLayer(AbstractClientPlayer player, ResourceLocation id) { return data(player).layers.get(id); }

    private static PlayerData data(AbstractClientPlayer player) {
        PlayerData d = PLAYERS.computeIfAbsent(player, p -> new PlayerData());
        synchronized (d) {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registered().forEach((id, reg) -> {
                if (!d.layers.containsKey(id)) {
                    IAnimation layer = reg.factory().apply(player);
                    d.layers.put(id, layer);
                    d.manager.addAnimLayer(reg.priority(), layer);
                }
            });
        }
        return d;
    }

    private static final class PlayerData {
        final PlayerAnimManager manager = new PlayerAnimManager();
        final Map<ResourceLocation, IAnimation> layers = Collections.synchronizedMap(new HashMap<>());
    }

    private PlayerAnimationAccess() { }
}
