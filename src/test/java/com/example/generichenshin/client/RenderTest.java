/*
 * Checks that every entity type and particle type in the generic_henshin namespace has client-side
 * rendering. Each entity type gets a renderer from its provider, is created at a fixed spot, and
 * is drawn into a recording buffer. The test then checks that poses are balanced, that the named
 * entities drew vertices, and which animation the zecter GeckoLib controller plays. The counts of
 * 15 entity types and 14 particle types pin the registry sizes, so adding or removing a type means
 * changing those numbers.
 */
package com.example.generichenshin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.GameTest;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.RawAnimation;

class RenderTest extends GameTest {
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyEntityTypeHasARendererAndEveryParticleTypeAProvider() {
        // One renderer context, built from the client's item-in-hand renderer and resource
        // manager, is shared by every provider.
        var context = new EntityRendererProvider.Context(game.client.gameRenderer.itemInHandRenderer, game.client.getResourceManager());
        List<String> types = new ArrayList<>(), drawn = new ArrayList<>();
        RawAnimation zecter = null;
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (!id.getNamespace().equals("generic_henshin")) continue;
            types.add(id.getPath());
            var provider = EntityRenderers.providers().get(type);
            assertNotNull(provider, "no renderer for " + id);
            EntityRenderer renderer = provider.create(context);
            // The entity is created from its type without being added to the level. It is placed
            // at a fixed position, and its tickCount is set to 10 so renderers that depend on age
            // see a nonzero value.
            var entity = type.create(player.serverLevel());
            entity.moveTo(0.5, 64, 3.5, 0, 0);
            entity.tickCount = 10;
            var buffer = new MultiBufferSource.Recording();
            PoseStack pose = new PoseStack();
            renderer.render(entity, 0, 0, pose, buffer, 0xF000F0);
            // pose.clear() is true only if every push was matched by a pop.
            assertTrue(pose.clear(), id + " leaves a pose pushed");
            // Only entities that emitted vertices are listed; four of them must be among the list.
            if (!buffer.allVertices().isEmpty()) drawn.add(id.getPath());
            // Each GeoEntity overwrites zecter, so the animation checked belongs to the last one
            // iterated.
            if (entity instanceof GeoEntity geo) zecter = geo.getAnimatableInstanceCache().getManager().getAnimationControllers().get("zecter").getCurrentRawAnimation();
        }
        assertEquals(15, types.size());
        // The expected value is a looping RawAnimation named new, compared by equality.
        assertEquals(RawAnimation.begin().thenLoop("new"), zecter, "the zecter's GeckoLib controller plays new");
        assertTrue(drawn.containsAll(List.of("agito_kick_logo", "agito_shining_logo", "amazon_aura", "kuuga_explode_mark")), "drawn: " + drawn);

        types.clear();
        for (var type : BuiltInRegistries.PARTICLE_TYPE) {
            var id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            if (!id.getNamespace().equals("generic_henshin")) continue;
            types.add(id.getPath());
            assertTrue(game.client.particleEngine.hasProvider(type), "no provider for " + id);
        }
        assertEquals(14, types.size());
    }
}
