// Stand-in for Minecraft: one named image of a texture atlas (nothing is loaded).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public record TextureAtlasSprite(ResourceLocation name) { }
