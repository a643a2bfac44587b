// Stand-in for NeoForge: the mod-bus event on which mods add their HUD layers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final LayeredDraw layers;

    public RegisterGuiLayersEvent(LayeredDraw layers) { this.layers = layers; }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { layers.add(id, layer); }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) { layers.addFirst(id, layer); }
}
