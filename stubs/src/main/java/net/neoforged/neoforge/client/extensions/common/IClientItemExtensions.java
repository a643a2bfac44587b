// Stand-in for NeoForge: client-side extras of an item; the project only attaches them.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() { };
}
