/*
 * On the main client thread, a failed form switch puts its message on the action bar, while a
 * success, or a moment with no local player, shows nothing.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.FormSwitchResultPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Shows a failed form switch's message on the action bar; a success shows nothing.
 */
public final class FormSwitchResultClient {
    private FormSwitchResultClient() {
    }

    public static void handle(FormSwitchResultPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (!p.success() && mc.player != null) {
                // true sends the message to the action bar instead of chat.
                mc.player.displayClientMessage(Component.literal(p.message()), true);
            }
        });
    }
}
