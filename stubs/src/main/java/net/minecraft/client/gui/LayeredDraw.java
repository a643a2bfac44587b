// Stand-in for Minecraft: the HUD's layers, drawn in order, each with its id.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;

public class LayeredDraw {
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }

    private record Named(ResourceLocation id, Layer layer) { }

    private final List<Named> layers = new ArrayList<>();

    /** Drawn after (above) every layer so far. */
    public LayeredDraw add(ResourceLocation id, Layer layer) { layers.add(new Named(id, layer)); return this; }

    /** Drawn before (below) every layer so far. */
    public LayeredDraw addFirst(ResourceLocation id, Layer layer) { layers.add(0, new Named(id, layer)); return this; }

    public List<ResourceLocation> ids() { return layers.stream().map(Named::id).toList(); }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (Named n : layers) n.layer.render(graphics, deltaTracker);
    }
}
