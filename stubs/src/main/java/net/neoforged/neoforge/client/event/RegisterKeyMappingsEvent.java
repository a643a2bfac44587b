// Stand-in for NeoForge: the mod-bus event on which mods register their key mappings into the game options.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }

    public void register(KeyMapping mapping) { if (!options.keyMappings.contains(mapping)) options.keyMappings.add(mapping); }
}
