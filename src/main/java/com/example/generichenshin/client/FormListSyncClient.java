package com.example.generichenshin.client;

import com.example.generichenshin.network.FormListSyncPacket;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Hands the server's form list and current form to the switch preview.
 */
public final class FormListSyncClient {
    private FormListSyncClient() {
    }

    public static void handle(FormListSyncPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientGameEvents.setPreviewFormIds(p.forms(), p.current()));
    }
}
