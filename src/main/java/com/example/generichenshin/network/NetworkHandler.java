/*
 * Registers every custom payload of the mod with NeoForge during RegisterPayloadHandlersEvent,
 * under the generic_henshin namespace at version 1. Each registration pairs a payload's TYPE and
 * STREAM_CODEC with a handler lambda: client-bound payloads go to a matching client class,
 * server-bound ones to ServerPayloadHandler. A payload's direction is fixed by whether it is
 * registered with playToClient or playToServer, so moving one between the groups changes which
 * side may send it.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.client.AmazonKickLockClient;
import com.example.generichenshin.client.AmazonShockwaveClient;
import com.example.generichenshin.client.FormListSyncClient;
import com.example.generichenshin.client.FormSwitchResultClient;
import com.example.generichenshin.client.KickModeSyncClient;
import com.example.generichenshin.client.KuugaKickLockClient;
import com.example.generichenshin.client.KuugaStabPoseClient;
import com.example.generichenshin.client.MobSkillAnimationClient;
import com.example.generichenshin.client.PlayerAnimationClient;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers all custom network payloads.
 * Version "1" — bump when wire format changes.
 */
public final class NetworkHandler {

    /**
     * Private constructor: the class only offers the static registration method.
     */
    private NetworkHandler() {}

    /**
     * Must be called from the payload registration event; the registrar is obtained from that
     * event and used only within this call.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every playToClient and playToServer call below goes through this registrar, so all
        // payloads share the generic_henshin namespace and version 1.
        PayloadRegistrar registrar = event.registrar("generic_henshin").versioned("1");

        // Client-bound (server → client):
        //   - MobSkillAnimationPacket animates mobs.
        //   - PlayerAnimationPacket animates players.
        //   - StopPlayerAnimationPacket stops a player animation.
        registrar.playToClient(
            MobSkillAnimationPacket.TYPE,
            MobSkillAnimationPacket.STREAM_CODEC,
            (payload, ctx) -> MobSkillAnimationClient.handle(payload, ctx)
        );

        // Player animation starts use their own handler, separate from the mob animation handler
        // above.
        registrar.playToClient(
            PlayerAnimationPacket.TYPE,
            PlayerAnimationPacket.STREAM_CODEC,
            (payload, ctx) -> PlayerAnimationClient.handle(payload, ctx)
        );

        // Stopping is handled by the same client class as starting, through handleStop.
        registrar.playToClient(
            StopPlayerAnimationPacket.TYPE,
            StopPlayerAnimationPacket.STREAM_CODEC,
            (payload, ctx) -> PlayerAnimationClient.handleStop(payload, ctx)
        );

        // Form list sync: server → client.
        registrar.playToClient(
            FormListSyncPacket.TYPE,
            FormListSyncPacket.STREAM_CODEC,
            (payload, ctx) -> FormListSyncClient.handle(payload, ctx)
        );

        // Kick mode sync: server → client.
        registrar.playToClient(
            KickModeSyncPacket.TYPE,
            KickModeSyncPacket.STREAM_CODEC,
            (payload, ctx) -> KickModeSyncClient.handle(payload, ctx)
        );

        // Result of a form-switch request: server → client.
        registrar.playToClient(
            FormSwitchResultPacket.TYPE,
            FormSwitchResultPacket.STREAM_CODEC,
            (payload, ctx) -> FormSwitchResultClient.handle(payload, ctx)
        );

        // Amazon shockwave: server → client.
        registrar.playToClient(
            AmazonShockwavePayload.TYPE,
            AmazonShockwavePayload.STREAM_CODEC,
            (payload, ctx) -> AmazonShockwaveClient.handle(payload, ctx)
        );

        // Amazon kick lock: server → client.
        registrar.playToClient(
            AmazonKickLockPayload.TYPE,
            AmazonKickLockPayload.STREAM_CODEC,
            (payload, ctx) -> AmazonKickLockClient.handle(payload, ctx)
        );

        // Kuuga kick lock: server → client.
        registrar.playToClient(
            KuugaKickLockPayload.TYPE,
            KuugaKickLockPayload.STREAM_CODEC,
            (payload, ctx) -> KuugaKickLockClient.handle(payload, ctx)
        );

        // Kuuga stab pose: server → client.
        registrar.playToClient(
            KuugaStabPosePacket.TYPE,
            KuugaStabPosePacket.STREAM_CODEC,
            (payload, ctx) -> KuugaStabPoseClient.handle(payload, ctx)
        );

        // Server-bound packets:
        registrar.playToServer(
            FormSwitchRequestPacket.TYPE,
            FormSwitchRequestPacket.STREAM_CODEC,
            (payload, ctx) -> ServerPayloadHandler.handleFormSwitch(payload, ctx)
        );

        // The delete request carries only a form ID; ServerPayloadHandler.handleFormDelete decides
        // on the server what happens with it.
        registrar.playToServer(
            FormDeleteRequestPacket.TYPE,
            FormDeleteRequestPacket.STREAM_CODEC,
            (payload, ctx) -> ServerPayloadHandler.handleFormDelete(payload, ctx)
        );

        // Generic action requests from the client are routed to handleAction.
        registrar.playToServer(
            ActionRequestPacket.TYPE,
            ActionRequestPacket.STREAM_CODEC,
            (payload, ctx) -> ServerPayloadHandler.handleAction(payload, ctx)
        );

        // Faiz empty-slash trigger.
        registrar.playToServer(
            FaizEmptySlashPacket.TYPE,
            FaizEmptySlashPacket.STREAM_CODEC,
            (payload, ctx) -> ServerPayloadHandler.handleEmptySlash(payload, ctx)
        );

        // Blade empty-slash trigger.
        registrar.playToServer(
            BladeEmptySlashPacket.TYPE,
            BladeEmptySlashPacket.STREAM_CODEC,
            (payload, ctx) -> ServerPayloadHandler.handleBladeEmptySlash(payload, ctx)
        );

        // Agito empty-slash trigger.
        registrar.playToServer(
            AgitoEmptySlashPacket.TYPE,
            AgitoEmptySlashPacket.STREAM_CODEC,
            (payload, ctx) -> ServerPayloadHandler.handleAgitoEmptySlash(payload, ctx)
        );
    }
}
