// Stand-in for Minecraft: makes an entity renderer from the shared rendering context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * Carries only these two, unlike Minecraft's context, which also gives the dispatcher, item
     * renderer, models and font.
     */
    class Context {
        private final ItemInHandRenderer itemInHandRenderer;
        private final ResourceManager resourceManager;

        public Context(ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager) {
            this.itemInHandRenderer = itemInHandRenderer;
            this.resourceManager = resourceManager;
        }

        public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
        public ResourceManager getResourceManager() { return resourceManager; }
    }
}
