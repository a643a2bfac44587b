/*
 * Holds the fixed dispatch tables for the shared skill inputs. Punch and kick skills are lists of
 * player callbacks whose boolean result reports whether that service handled the input. Summons
 * are looked up by id in an immutable map. The lists are created with List.of, so their contents
 * and order are fixed when the class loads.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.agito.AgitoSkillService;
import com.example.generichenshin.amazon.AmazonSkillService;
import com.example.generichenshin.blacksun.BlackSunSkillService;
import com.example.generichenshin.blacksun.ShadowMoonSkillService;
import com.example.generichenshin.blade.BladeTackleService;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.knight.KnightCardSummonService;
import com.example.generichenshin.knight.KnightSkillService;
import com.example.generichenshin.kuuga.KuugaKickController;
import com.example.generichenshin.kuuga.KuugaPunchService;
import com.example.generichenshin.ryuga.RyugaCardSummonService;
import com.example.generichenshin.ryuga.RyugaSkillService;
import com.example.generichenshin.ryuki.RyukiCardSummonService;
import com.example.generichenshin.ryuki.RyukiSkillService;
import com.example.generichenshin.zio.ZioKickController;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * 全仮面通用技能路由表：按技能类型列出参与分发的 service。
 */
public final class SkillRouteTable {

    /** 拳击类技能路由。 */
    public static final List<PunchSkill> PUNCH = List.of(
            KuugaPunchService::tryPunch,
            BlackSunSkillService::tryPunch,
            ShadowMoonSkillService::tryPunch,
            AmazonSkillService::tryPunch,
            AgitoSkillService::tryPunch,
            KnightSkillService::tryAdvent,
            RyukiSkillService::tryAdvent,
            RyugaSkillService::tryAdvent,
            BladeTackleService::tryTackle,
            ZioTimeStopService::triggerTimeStop,
            KabutoBulletService::tryBulletTime
    );

    /** 踢击/终结技路由。 */
    public static final List<KickSkill> KICK = List.of(
            KuugaKickController::tryKick,
            BlackSunSkillService::tryKick,
            AmazonSkillService::tryKick,
            KnightSkillService::tryFinalVent,
            RyukiSkillService::tryFinalVent,
            RyugaSkillService::tryFinalVent,
            ZioKickController::tryKick,
            DecadeKickController::tryKick
    );

    /** 召唤类技能：按召唤 id 分发。 */
    public static final Map<String, Consumer<ServerPlayer>> SUMMON = Map.of(
            "dragreder_summon",  RyukiCardSummonService::serverSummon,
            "darkwing_summon",   KnightCardSummonService::serverSummon,
            "dragblacker_summon", RyugaCardSummonService::serverSummon
    );

    /**
     * Not instantiable. Only the static tables are used.
     */
    private SkillRouteTable() {}

    /**
     * Lets each service's matching static method be listed as a method reference.
     */
    @FunctionalInterface
    public interface PunchSkill {
        /** @return true 表示该 service 已处理。 */
        boolean apply(ServerPlayer player);
    }

    /**
     * Same shape as PunchSkill: true means the service handled the kick input for this player.
     */
    @FunctionalInterface
    public interface KickSkill {
        boolean apply(ServerPlayer player);
    }
}
