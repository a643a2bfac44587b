// Stand-in for the player animation library: a layer that plays one animation by id. A triggered animation (started
// with a fade) plays until stopped; otherwise the state handler may set one each tick. Nothing is drawn. The ids that
// can play are read once from assets/<namespace>/player_animations/*.json of every mod: the namespace and each key of
// the file's "animations" object.
package com.zigythebird.playeranim.animation;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerAnimationController implements IAnimation {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerAnimationLib");
    private static Set<ResourceLocation> loaded;
    private final AbstractClientPlayer player;
    private final AnimationStateHandler handler;
    private final List<AbstractFadeModifier> modifiers = new ArrayList<>();
    private ResourceLocation triggered;
    private ResourceLocation handled;
    private int animationTicks;

    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler handler) {
        this.player = player;
        this.handler = handler;
    }

    public AbstractClientPlayer getPlayer() { return player; }

    public synchronized void removeAllModifiers() { modifiers.clear(); }

    /**
     * Plays the animation, blended in by the fade; restart (or a different id) starts it from its first tick. False,
     * and nothing changes, when no animation with the id is loaded.
     */
    public synchronized boolean replaceAnimationWithFade(AbstractFadeModifier fade, ResourceLocation id, boolean restart) {
        if (id == null || !loadedAnimations().contains(id)) return false;
        if (restart || !id.equals(triggered)) animationTicks = 0;
        triggered = id;
        if (fade != null) modifiers.add(fade);
        return true;
    }

    /** Stops the triggered animation; false when none was playing. */
    public synchronized boolean stopTriggeredAnimation() {
        boolean was = triggered != null;
        triggered = null;
        return was;
    }

    /** The animation playing: the triggered one, else the one the handler set; null when none. */
    public synchronized ResourceLocation getCurrentAnimationId() { return triggered != null ? triggered : handled; }

    public synchronized List<AbstractFadeModifier> getModifiers() { return List.copyOf(modifiers); }

    public synchronized int getAnimationTicks() { return animationTicks; }

    @Override
    public synchronized boolean isActive() { return getCurrentAnimationId() != null; }

    @Override
    public synchronized void tick(float partialTick) {
        ResourceLocation[] set = new ResourceLocation[1];
        PlayState state = handler.handle(this, partialTick, id -> set[0] = id);
        ResourceLocation next = state == PlayState.STOP ? null : set[0] != null ? set[0] : handled;
        if (triggered == null && next != null && !next.equals(handled)) animationTicks = 0;
        handled = next;
        if (isActive()) animationTicks++;
        modifiers.forEach(AbstractFadeModifier::tick);
    }

    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, float partialTick, Consumer<ResourceLocation> animationSetter);
    }

    private static synchronized Set<ResourceLocation> loadedAnimations() {
        if (loaded == null) {
            loaded = new HashSet<>();
            Minecraft.getInstance().getResourceManager().listResources("player_animations", f -> f.getPath().endsWith(".json")).forEach((file, res) -> {
                try (Reader reader = res.openAsReader()) {
                    for (String key : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations").keySet()) {
                        loaded.add(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), key));
                    }
                } catch (Exception e) {
                    LOGGER.warn("bad player animation file {}: {}", file, e.toString());
                }
            });
        }
        return loaded;
    }
}
