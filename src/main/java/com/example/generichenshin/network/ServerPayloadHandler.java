/*
 * Handles packets sent by the client. Each handler defers its work with enqueueWork, so it runs on
 * the main server thread, and drops the request if the context player is not a ServerPlayer.
 * Action strings are routed in three ways: fixed names go to HenshinService, KickService or
 * ElytraBoostService; punch and kick first walk ordered skill tables; any other name is looked up
 * in the summon table. Replies pass through send, which drops null replies and a few receipt keys
 * and shows the rest on the action bar.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.combat.AgitoSlashService;
import com.example.generichenshin.blade.combat.BladeCombatSkillModule;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeFormSkillBridge;
import com.example.generichenshin.faiz.combat.FaizCombatSkillModule;
import com.example.generichenshin.service.ElytraBoostService;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.SkillRouteTable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerPayloadHandler {
    private ServerPayloadHandler() {
    }

    /**
     * Passes the client-chosen form id to HenshinService unchanged. Checking whether the id is
     * valid is left to the service.
     */
    public static void handleFormSwitch(FormSwitchRequestPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                HenshinService.handleSwitchRequest(player, msg.formId());
            }
        });
    }

    /**
     * Same pattern as the form switch: the form id comes straight from the packet, and the work
     * runs later on the server thread.
     */
    public static void handleFormDelete(FormDeleteRequestPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                HenshinService.handleFormDelete(player, msg.formId());
            }
        });
    }

    public static void handleAction(ActionRequestPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            String action = msg.action();
            // punch 和 kick 按 SkillRouteTable 中的顺序依次尝试：
            //   第一个返回 true 的 skill 独占本次按键，后续不再尝试；都不处理时走默认 punch / kick。
            switch (action) {
                // The results of transform, save and kick-mode toggle all go through send, so a
                // null result or a suppressed key shows nothing to the player.
                case "transform" -> send(player, HenshinService.transform(player));
                case "save" -> send(player, HenshinService.saveWeapons(player));
                case "kickmode" -> send(player, KickService.toggleKickMode(player));
                case "punch" -> {
                    for (SkillRouteTable.PunchSkill skill : SkillRouteTable.PUNCH) {
                        // This return leaves the whole enqueued lambda, not just the loop. Once a
                        // skill claims the punch, the default doPunch is skipped.
                        if (skill.apply(player)) return;
                    }
                    send(player, KickService.doPunch(player));
                }
                case "kick" -> {
                    for (SkillRouteTable.KickSkill skill : SkillRouteTable.KICK) {
                        if (skill.apply(player)) return;
                    }
                    // Diagnostics and the default kick run only when every KICK skill returned
                    // false.
                    logKickDiagnostics(player);
                    send(player, KickService.doKick(player));
                }
                // tryBoost is called for its side effects only. No reply message is sent for this
                // action.
                case "elytra_boost" -> ElytraBoostService.tryBoost(player);
                // An action name that is not in the SUMMON table is ignored without any reply.
                default -> {
                    // 召唤类 action 通过 SUMMON 表查表执行
                    var summonHandler = SkillRouteTable.SUMMON.get(action);
                    if (summonHandler != null) summonHandler.accept(player);
                }
            }
        });
    }

    /** kick 未被任何 skill 接管、走默认 kick 前输出诊断信息（仅 debug 开启时） */
    private static void logKickDiagnostics(ServerPlayer player) {
        // The catch of Throwable ensures that a failing compat lookup here cannot stop the default
        // kick that follows.
        try {
            // The debug check comes first, so none of the compat lookups run unless debug logging
            // is on. The line itself is still logged at info level.
            if (!GenericHenshinMod.LOGGER.isDebugEnabled()) return;
            boolean paused = TimeclockCompat.isTimePaused(player.level());
            int cd = KrcCompat.getAbilityCooldown(player);
            int tick = KrcCompat.getAbilityTick(player);
            String used = KrcCompat.getUsedAbility(player);
            boolean km = HenshinConfig.kickMode(player.getUUID());
            boolean transformed = KrcCompat.isTransformed(player);
            GenericHenshinMod.LOGGER.info(
                    "[KickDiag] kick: beltForm={} paused={} cooldown={} tick={} used='{}' kickMode={} transformed={}",
                    KabutoBulletService.getCurrentFormRegName(player),
                    paused, cd, tick, used, km, transformed);
        } catch (Throwable ignored) {}
    }

    /***
     * Faiz F20 空斩入口：先交给 {@link FaizCombatSkillModule#handleEmptySlash}，
     * 再交给 {@link DecadeFormSkillBridge#handleFaizEmptySlash}。
     */
    public static void handleEmptySlash(FaizEmptySlashPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Both calls run for every packet from a server player. The Decade bridge runs after
            // the Faiz module returns, whatever that module did.
            FaizCombatSkillModule.handleEmptySlash(player);
            DecadeFormSkillBridge.handleFaizEmptySlash(player);
        });
    }

    /***
     * Blade F20 空斩入口：先交给 {@link BladeCombatSkillModule#handleEmptySlash}，
     * 再交给 {@link DecadeFormSkillBridge#handleBladeEmptySlash}。
     */
    public static void handleBladeEmptySlash(BladeEmptySlashPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Same two-step order as the Faiz entry: the Blade module first, then the Decade
            // bridge.
            BladeCombatSkillModule.handleEmptySlash(player);
            DecadeFormSkillBridge.handleBladeEmptySlash(player);
        });
    }

    /***
     * Agito F20 空斩入口，处理在 {@link AgitoSlashService#handleEmptySlash}。
     */
    public static void handleAgitoEmptySlash(AgitoEmptySlashPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Unlike the Faiz and Blade entries, Agito has only one handler and no Decade bridge
            // step.
            AgitoSlashService.handleEmptySlash(player);
        });
    }

    /**
     * A null message means the caller has nothing to report, so nothing is shown.
     */
    private static void send(ServerPlayer player, Component message) {
        if (message == null) {
            return;
        }
        // 静默丢弃 kick_cooldown / energy_insufficient / penalty_equip_lock 这类回执，不推送到 actionBar
        if (message.getContents() instanceof TranslatableContents tc) {
            String key = tc.getKey();
            if ("message.generic_henshin.kick_cooldown".equals(key)
                    || "message.generic_henshin.energy_insufficient".equals(key)
                    || "message.generic_henshin.penalty_equip_lock".equals(key)) {
                return;
            }
        }
        // Passing true shows the message in the action bar overlay instead of the chat log.
        player.displayClientMessage(message, true);
    }
}
