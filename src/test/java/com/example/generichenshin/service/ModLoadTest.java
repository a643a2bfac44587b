/*
 * Checks after mod loading that the generic_henshin namespace is filled in the game registries and
 * that each client hook exists: particle providers, entity renderers, key mappings, the HUD layer
 * and the config screen. Network payloads are passed through NetworkRegistry.transmit in both
 * directions and must come back equal. The exact counts of 15 entity types and 14 particle types
 * mean any added or removed entry of those kinds must update this test.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.kabuto.KabutoZecterItem;
import com.example.generichenshin.network.ActionRequestPacket;
import com.example.generichenshin.network.FormListSyncPacket;
import com.example.generichenshin.network.MightyCombatPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ModLoadTest extends GameTest {
    /**
     * Keeps the registry ids in the mod's namespace, for any registry type.
     */
    private static <T> Set<ResourceLocation> ours(Registry<T> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("generic_henshin")).collect(Collectors.toSet());
    }

    @Test
    void loaderFillsTheModsRegistriesAndClientHooks() {
        Minecraft mc = Minecraft.getInstance();
        assertTrue(ours(BuiltInRegistries.MOB_EFFECT).containsAll(Set.of(ResourceLocation.parse("generic_henshin:penalty_cooldown"),
                ResourceLocation.parse("generic_henshin:faiz_explode_mark"))));
        assertEquals(15, ours(BuiltInRegistries.ENTITY_TYPE).size());
        assertInstanceOf(KabutoZecterItem.class, item("generic_henshin:kabuto_zecter"));
        assertEquals(14, ours(BuiltInRegistries.PARTICLE_TYPE).size());
        // Every particle type of the mod needs a client provider, and every entity type a
        // renderer.
        for (ResourceLocation id : ours(BuiltInRegistries.PARTICLE_TYPE)) assertTrue(mc.particleEngine.hasProvider(BuiltInRegistries.PARTICLE_TYPE.get(id)), id.toString());
        for (ResourceLocation id : ours(BuiltInRegistries.ENTITY_TYPE)) assertTrue(EntityRenderers.providers().containsKey(BuiltInRegistries.ENTITY_TYPE.get(id)), id.toString());
        assertNotNull(BuiltInRegistries.LOOT_FUNCTION_TYPE.get(ResourceLocation.parse("generic_henshin:spawn_rider_mob")));

        // Payloads of each registrar go through their codecs both ways.
        List<CustomPacketPayload> toServer = List.of(new ActionRequestPacket("transform"), new MightyCombatPacket(1));
        // false sends toward the server, true toward the client; each payload must survive its
        // codec and equal the original.
        for (CustomPacketPayload p : toServer) assertEquals(p, NetworkRegistry.transmit(p, false));
        FormListSyncPacket sync = new FormListSyncPacket(List.of("kamenridercraft:kuuga_mighty"), "kamenridercraft:kuuga_mighty");
        assertEquals(sync, NetworkRegistry.transmit(sync, true));

        // Each key mapping is looked up by the name key.generic_henshin. plus its suffix, eight in
        // all.
        for (String key : List.of("henshin", "save_weapon", "next_form", "kick_toggle", "punch", "kick", "elytra_boost", "item_wheel")) {
            assertTrue(mc.options.keyMappings.contains(KeyMapping.byName("key.generic_henshin." + key)), key);
        }
        assertTrue(mc.gui.layers.ids().contains(ResourceLocation.parse("generic_henshin:henshin_hud")));
        IConfigScreenFactory factory = ModLoadingContext.get().getExtensionPoint(IConfigScreenFactory.class);
        // The factory must still build a screen when given a null parent screen.
        assertNotNull(factory.createScreen(new ModContainer("generic_henshin"), null));
    }
}
