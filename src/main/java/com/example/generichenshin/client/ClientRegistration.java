package com.example.generichenshin.client;

import com.example.generichenshin.config.HenshinConfig;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Client-side mod-bus registration: the key mappings declared in ClientModEvents, and the client setup.
 */
public final class ClientRegistration {
    private ClientRegistration() {
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ClientModEvents.HENSHIN);
        event.register(ClientModEvents.SAVE_WEAPON);
        event.register(ClientModEvents.NEXT_FORM);
        event.register(ClientModEvents.KICK_TOGGLE);
        event.register(ClientModEvents.PUNCH);
        event.register(ClientModEvents.KICK);
        event.register(ClientModEvents.ELYTRA_BOOST);
        event.register(ClientModEvents.ITEM_WHEEL);
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // Animation packets look their layer up by id, so the factory must be in place before the first one.
        PlayerAnimationClient.registerLayerFactory();
        // The HUD and switch keys read settings.json on the client too, and the config screen saves every
        // setting at once, so the file is read here rather than only when a server starts.
        HenshinConfig.loadSettings();
    }
}
