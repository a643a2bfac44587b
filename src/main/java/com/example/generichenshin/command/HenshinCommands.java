package com.example.generichenshin.command;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.HenshinService;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /generic_henshin next: cycles to the next form (the switch key's fallback when the client has no form list).
 * /generic_henshin list: lists the forms the player can switch to. Both are open to every player.
 */
public final class HenshinCommands {
    private HenshinCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal(GenericHenshinMod.COMMAND)
                .then(Commands.literal("next").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // A null reply means the switch went through, with nothing to show.
                    Component reply = HenshinService.cycleForm(player);
                    if (reply != null) player.displayClientMessage(reply, true);
                    return 1;
                }))
                .then(Commands.literal("list").executes(ctx -> {
                    // The list spans several lines, so it goes to chat.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    player.sendSystemMessage(HenshinService.listForms(player));
                    return 1;
                })));
    }
}
