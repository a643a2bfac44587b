/*
 * Keeps the mod's tunable settings, form-to-weapon mappings, broken-weapon marks, remembered
 * forms, per-form weapon data and per-player kick mode and last form in static state, and moves
 * them to and from JSON files with Gson. Settings, mappings and broken marks live in the config
 * folder. Remembered forms and form weapons live in the current world save once setWorldDir has
 * been called. Settings are read and written at once. The four data maps only set a dirty flag and
 * restart a 40-tick countdown, which onServerTick runs down before flushPendingSaves writes them.
 * Kick mode and last forms stay in memory only.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * All members are static. Every method that reads or writes a file is synchronized on the class,
 * so two file operations from this class never run at the same time.
 */
public final class HenshinConfig {

    /**
     * Not instantiable; everything is reached through the static methods.
     */
    private HenshinConfig() {
    }

    /**
     * Pretty printing keeps the written files readable for hand editing. Disabled HTML escaping
     * writes characters such as '<', '>' and '=' as they are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static Path dir() {
        // Resolved on each call rather than cached. settings.json, weapon_mappings.json and
        // broken_weapons.json are always read and written here, whatever world is loaded.
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin");
    }

    // ===== World-save directory =====

    private static Path worldDir;

    /**
     * Must run before loadRememberedForms, loadFormWeapons and migrateWorldDataOnce, because each
     * of them resolves the folder when called. Pending remembered-form and form-weapon writes also
     * resolve it only when flushed, so flush before switching worlds or the data lands in the
     * newly set save. Passing null points worldDataDir back at the config folder.
     */
    public static void setWorldDir(Path dir) {
        worldDir = dir;
    }

    /** Per-save data dir ({@code <world>/generic_henshin}); falls back to config dir. */
    private static Path worldDataDir() {
        // A world folder of <save> gives <save>/generic_henshin. With no world set this equals
        // dir(), which makes migrateWorldDataOnce a no-op because the source and target are then
        // the same file.
        return worldDir != null ? worldDir.resolve("generic_henshin") : dir();
    }

    /**
     * Moves remembered_forms / form_weapons from the config dir into the current
     * world save if the world doesn't have one yet, then deletes the old file.
     */
    public static synchronized void migrateWorldDataOnce() {
        // Only these two files are per-save; settings, weapon mappings and broken marks stay in
        // the config folder.
        String[] files = {"remembered_forms.json", "form_weapons.json"};
        try {
            for (String f : files) {
                Path old = dir().resolve(f);
                Path neu = worldDataDir().resolve(f);
                // Copies only when the save has no file yet, so an existing per-save file is never
                // overwritten. Once the old file is deleted, later calls find nothing to move,
                // which lets this run on every world load without repeating the move.
                if (Files.exists(old) && !Files.exists(neu)) {
                    Files.createDirectories(worldDataDir());
                    // Copy comes before delete, so a failed copy leaves the original in place. An
                    // IOException at any step ends the loop, and any file after it is not migrated
                    // on this call.
                    Files.copy(old, neu);
                    Files.delete(old);
                    com.example.generichenshin.GenericHenshinMod.LOGGER.info(
                            "Migrated {} into current world save.", f);
                }
            }
        } catch (IOException e) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn(
                    "Failed to migrate per-save data: {}", e.toString());
        }
    }

    // ===== General settings (settings.json) =====

    public static synchronized void loadSettings() {
        // Reads settings.json from the config folder as a flat JSON object whose option keys match
        // those written by saveSettings.
        Path f = dir().resolve("settings.json");
        if (Files.exists(f)) {
            try {
                String json = Files.readString(f, StandardCharsets.UTF_8);
                // Parsing into Map<String, Object> makes Gson return JSON numbers as Double,
                // booleans as Boolean and strings as String, and the bool, intValue and
                // doubleValue helpers then check that type. An empty file parses to null, which
                // skips the whole block.
                Map<String, Object> r = GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
                if (r != null) {
                    // Each option falls back to its current value when its key is missing or holds
                    // the wrong type, so a partial file changes only the keys it names. The
                    // _comment keys are never read.
                    removeFormLockEnabled = bool(r.get("removeFormLock"), removeFormLockEnabled);
                    penaltyEnabled = bool(r.get("penaltyEnabled"), penaltyEnabled);
                    // For example, penaltyThreshold 6.9 in the file is truncated to 6. The string
                    // "6" is not a Number, so the previous value stays.
                    penaltyThreshold = intValue(r.get("penaltyThreshold"), penaltyThreshold);
                    penaltyResetHealth = intValue(r.get("penaltyResetHealth"), penaltyResetHealth);
                    penaltyCooldownSeconds = intValue(r.get("penaltyCooldownSeconds"), penaltyCooldownSeconds);
                    explosionPower = intValue(r.get("explosionPower"), explosionPower);
                    knockbackStrength = intValue(r.get("knockbackStrength"), knockbackStrength);
                    creativeImmune = bool(r.get("creativeImmune"), creativeImmune);
                    penaltyLinesEnabled = bool(r.get("penaltyLinesEnabled"), penaltyLinesEnabled);
                    transformLinesEnabled = bool(r.get("transformLinesEnabled"), transformLinesEnabled);
                    switchCooldownTicks = intValue(r.get("switchCooldownTicks"), switchCooldownTicks);
                    mobSkillsEnabled = bool(r.get("mobSkillsEnabled"), mobSkillsEnabled);
                    timeStopSoundEnabled = bool(r.get("timeStopSoundEnabled"), timeStopSoundEnabled);
                    mightyCombatEnabled = bool(r.get("mightyCombatEnabled"), mightyCombatEnabled);
                    mobChampionArmorProtectEnabled = bool(r.get("mobChampionArmorProtectEnabled"), mobChampionArmorProtectEnabled);
                    mobSkillCooldownTicks = intValue(r.get("mobSkillCooldownTicks"), mobSkillCooldownTicks);
                    mobSkillInternalCooldownTicks = intValue(r.get("mobSkillInternalCooldownTicks"), mobSkillInternalCooldownTicks);
                    penaltyLineChance = intValue(r.get("penaltyLineChance"), penaltyLineChance);
                    transformLineChance = intValue(r.get("transformLineChance"), transformLineChance);
                    mobSkillPunchRange = intValue(r.get("mobSkillPunchRange"), mobSkillPunchRange);
                    mobSkillKickRange = intValue(r.get("mobSkillKickRange"), mobSkillKickRange);
                    // Read as a double, so a fraction such as 0.5 survives; an integer 1 in the
                    // file becomes 1.0.
                    mobSkillKickThreshold = doubleValue(r.get("mobSkillKickThreshold"), mobSkillKickThreshold);
                    mobSkillCheckInterval = intValue(r.get("mobSkillCheckInterval"), mobSkillCheckInterval);
                    mobSkillFallProtectionTicks = intValue(r.get("mobSkillFallProtectionTicks"), mobSkillFallProtectionTicks);
                    mobSkillKickJumpHeight = doubleValue(r.get("mobSkillKickJumpHeight"), mobSkillKickJumpHeight);
                    mobSkillKickForward = doubleValue(r.get("mobSkillKickForward"), mobSkillKickForward);
                    mobSkillPunchJumpHeight = doubleValue(r.get("mobSkillPunchJumpHeight"), mobSkillPunchJumpHeight);
                    mobSkillPunchForward = doubleValue(r.get("mobSkillPunchForward"), mobSkillPunchForward);
                    mobSkillWindupTicks = intValue(r.get("mobSkillWindupTicks"), mobSkillWindupTicks);
                    mobSkillPunchWindupTicks = intValue(r.get("mobSkillPunchWindupTicks"), mobSkillPunchWindupTicks);
                    mobSkillKickJumpOverride = doubleValue(r.get("mobSkillKickJumpOverride"), mobSkillKickJumpOverride);
                    penaltyEquipLockSeconds = intValue(r.get("penaltyEquipLockSeconds"), penaltyEquipLockSeconds);
                    lineDisplayRedelayTicks = intValue(r.get("lineDisplayRedelayTicks"), lineDisplayRedelayTicks);
                    removeFormLockClearIntervalTicks = intValue(r.get("removeFormLockClearIntervalTicks"), removeFormLockClearIntervalTicks);
                    hudEnabled = bool(r.get("hudEnabled"), hudEnabled);
                    hudTransformCheckInterval = intValue(r.get("hudTransformCheckInterval"), hudTransformCheckInterval);
                    mouseWheelSwitchRequiresHold = bool(r.get("mouseWheelSwitchRequiresHold"), mouseWheelSwitchRequiresHold);
                    switchPreviewHud = bool(r.get("switchPreviewHud"), switchPreviewHud);
                    switchOnKeyRelease = bool(r.get("switchOnKeyRelease"), switchOnKeyRelease);
                    replaceFlyWithGlide = bool(r.get("replaceFlyWithGlide"), replaceFlyWithGlide);
                    mightyCombatBaseDamageMin = intValue(r.get("mightyCombatBaseDamageMin"), mightyCombatBaseDamageMin);
                    mightyCombatBaseDamageMax = intValue(r.get("mightyCombatBaseDamageMax"), mightyCombatBaseDamageMax);
                    mightyCombatAirMultMin = doubleValue(r.get("mightyCombatAirMultMin"), mightyCombatAirMultMin);
                    mightyCombatAirMultMax = doubleValue(r.get("mightyCombatAirMultMax"), mightyCombatAirMultMax);
                    mightyCombatHeavyMultMin = doubleValue(r.get("mightyCombatHeavyMultMin"), mightyCombatHeavyMultMin);
                    mightyCombatHeavyMultMax = doubleValue(r.get("mightyCombatHeavyMultMax"), mightyCombatHeavyMultMax);
                    kabutoBulletEnabled = bool(r.get("kabutoBulletEnabled"), kabutoBulletEnabled);
                    kabutoBulletDurationTicks = intValue(r.get("kabutoBulletDurationTicks"), kabutoBulletDurationTicks);
                    faizSymbolDurationTicks = intValue(r.get("faizSymbolDurationTicks"), faizSymbolDurationTicks);
                    faizSymbolParticleCount = intValue(r.get("faizSymbolParticleCount"), faizSymbolParticleCount);
                    faizSymbolParticleSize = doubleValue(r.get("faizSymbolParticleSize"), faizSymbolParticleSize);
                    faizSymbolRadius = doubleValue(r.get("faizSymbolRadius"), faizSymbolRadius);
                    faizSymbolColorRed = intValue(r.get("faizSymbolColorRed"), faizSymbolColorRed);
                    faizSymbolColorGreen = intValue(r.get("faizSymbolColorGreen"), faizSymbolColorGreen);
                    faizSymbolColorBlue = intValue(r.get("faizSymbolColorBlue"), faizSymbolColorBlue);
                    faizCombatEnergyCost = intValue(r.get("faizCombatEnergyCost"), faizCombatEnergyCost);
                    faizCombatCooldownTicks = intValue(r.get("faizCombatCooldownTicks"), faizCombatCooldownTicks);
                    faizSlashMagicDamage = intValue(r.get("faizSlashMagicDamage"), faizSlashMagicDamage);
                    faizSlashMaxDamage = intValue(r.get("faizSlashMaxDamage"), faizSlashMaxDamage);
                    faizStabMagicDamage = intValue(r.get("faizStabMagicDamage"), faizStabMagicDamage);
                    faizSlashReachBlocks = intValue(r.get("faizSlashReachBlocks"), faizSlashReachBlocks);
                    faizExplosionPower = intValue(r.get("faizExplosionPower"), faizExplosionPower);
                    faizExplodeDelayTicks = intValue(r.get("faizExplodeDelayTicks"), faizExplodeDelayTicks);
                    bladeCardEffectEnabled = bool(r.get("bladeCardEffectEnabled"), bladeCardEffectEnabled);
                }
            } catch (IOException | RuntimeException e) {
                // On a read or parse failure each field keeps the value it had before the call,
                // and the rewrite below replaces the file with those values.
                GenericHenshinMod.LOGGER.warn("Failed to load settings.json: {}", e.toString());
            }
        } else {
            // With no file yet, writing the current defaults creates it.
            saveSettings();
        }
        // Re-write the file so it also lists options missing from it.
        saveSettings();
        settingsLoaded = true;
    }

    /**
     * Builds the whole file from the current field values on each call, so hand edits made since
     * the last load are replaced by what is in memory.
     */
    public static synchronized void saveSettings() {
        try {
            Files.createDirectories(dir());
            Path f = dir().resolve("settings.json");
            // LinkedHashMap keeps insertion order, so each _comment_ key is written just above the
            // option it describes, and the file order follows this method.
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("_comment", "本文件为 JSON。所有 _comment 开头的键只是中文备注，不影响读取和功能。");
            m.put("_comment_removeFormLock", "是否清除 KRC 形态禁止/超时效果：true=清除，false=保留原版");
            // Each option key written here must match the key read in loadSettings, or the value
            // is saved but never loaded back. A new option needs a field, a read line there and a
            // put line here.
            m.put("removeFormLock", removeFormLockEnabled);
            m.put("_comment_penaltyEnabled", "吃瘪系统总开关：true=开启，false=关闭");
            m.put("penaltyEnabled", penaltyEnabled);
            m.put("_comment_penaltyThreshold", "吃瘪触发血量阈值（满血 20，6=3颗心）");
            m.put("penaltyThreshold", penaltyThreshold);
            m.put("_comment_penaltyResetHealth", "吃瘪后恢复到多少血量");
            m.put("penaltyResetHealth", penaltyResetHealth);
            m.put("_comment_penaltyCooldownSeconds", "吃瘪冷却时间（秒）");
            m.put("penaltyCooldownSeconds", penaltyCooldownSeconds);
            m.put("_comment_explosionPower", "吃瘪爆炸强度（0=关闭爆炸）");
            m.put("explosionPower", explosionPower);
            m.put("_comment_knockbackStrength", "吃瘪击退强度（0=关闭击退）");
            m.put("knockbackStrength", knockbackStrength);
            m.put("_comment_creativeImmune", "创造模式是否免疫吃瘪");
            m.put("creativeImmune", creativeImmune);
            m.put("_comment_penaltyLinesEnabled", "吃瘪台词开关");
            m.put("penaltyLinesEnabled", penaltyLinesEnabled);
            m.put("_comment_transformLinesEnabled", "变身台词开关");
            m.put("transformLinesEnabled", transformLinesEnabled);
            m.put("_comment_switchCooldownTicks", "玩家切换形态的连按保护（tick，20 tick=1秒）");
            m.put("switchCooldownTicks", switchCooldownTicks);
            m.put("_comment_mobSkillsEnabled", "怪物骑士自动放拳/踢总开关");
            m.put("mobSkillsEnabled", mobSkillsEnabled);
            m.put("_comment_timeStopSoundEnabled", "时之钟联动时停技能音效开关（开始正放+结束倒放）");
            m.put("timeStopSoundEnabled", timeStopSoundEnabled);
            m.put("_comment_mightyCombatEnabled", "玩家格斗动画开关（穿整套KRC盔甲+空手时播放格斗动画）");
            m.put("mightyCombatEnabled", mightyCombatEnabled);
            m.put("_comment_mobChampionArmorProtectEnabled", "Mob Champions盔甲保护：KRC骑士怪人或已穿KRC盔甲的怪物，不被Mob Champions替换盔甲");
            m.put("mobChampionArmorProtectEnabled", mobChampionArmorProtectEnabled);
            m.put("_comment_mobSkillCooldownTicks", "怪物骑士技能冷却（tick，300=15秒）");
            m.put("mobSkillCooldownTicks", mobSkillCooldownTicks);
            m.put("_comment_mobSkillInternalCooldownTicks", "怪物骑士额外内部冷却（tick，400=20秒）");
            m.put("mobSkillInternalCooldownTicks", mobSkillInternalCooldownTicks);
            m.put("_comment_penaltyLineChance", "吃瘪台词触发概率（0-100）");
            m.put("penaltyLineChance", penaltyLineChance);
            m.put("_comment_transformLineChance", "变身台词触发概率（0-100）");
            m.put("transformLineChance", transformLineChance);
            m.put("_comment_mobSkillPunchRange", "怪物骑士拳触发距离（格）");
            m.put("mobSkillPunchRange", mobSkillPunchRange);
            m.put("_comment_mobSkillKickRange", "怪物骑士踢触发距离（格）");
            m.put("mobSkillKickRange", mobSkillKickRange);
            m.put("_comment_mobSkillKickThreshold", "怪物骑士踢触发血量比例（0.5=目标血量一半）");
            m.put("mobSkillKickThreshold", mobSkillKickThreshold);
            m.put("_comment_mobSkillCheckInterval", "怪物技能触发判定间隔（tick）");
            m.put("mobSkillCheckInterval", mobSkillCheckInterval);
            m.put("_comment_mobSkillFallProtectionTicks", "怪物技能摔落保护时长（tick）");
            m.put("mobSkillFallProtectionTicks", mobSkillFallProtectionTicks);
            m.put("_comment_mobSkillKickJumpHeight", "怪物骑士踢起跳高度");
            m.put("mobSkillKickJumpHeight", mobSkillKickJumpHeight);
            m.put("_comment_mobSkillKickForward", "怪物骑士踢前冲距离");
            m.put("mobSkillKickForward", mobSkillKickForward);
            m.put("_comment_mobSkillPunchJumpHeight", "怪物骑士拳起跳高度");
            m.put("mobSkillPunchJumpHeight", mobSkillPunchJumpHeight);
            m.put("_comment_mobSkillPunchForward", "怪物骑士拳前冲距离");
            m.put("mobSkillPunchForward", mobSkillPunchForward);
            m.put("_comment_mobSkillWindupTicks", "你寿发动前摆动作时长（tick）");
            m.put("mobSkillWindupTicks", mobSkillWindupTicks);
            m.put("_comment_mobSkillPunchWindupTicks", "拳技发动前摆动作时长（tick）");
            m.put("mobSkillPunchWindupTicks", mobSkillPunchWindupTicks);
            m.put("_comment_mobSkillKickJumpOverride", "踢技跳跃高度覆盖值");
            m.put("mobSkillKickJumpOverride", mobSkillKickJumpOverride);
            m.put("_comment_penaltyEquipLockSeconds", "吃瘪后禁止穿甲时长（秒）");
            m.put("penaltyEquipLockSeconds", penaltyEquipLockSeconds);
            m.put("_comment_lineDisplayRedelayTicks", "台词延长显示重发间隔（tick，40=2秒，配合原版3秒共约5秒）");
            m.put("lineDisplayRedelayTicks", lineDisplayRedelayTicks);
            m.put("_comment_removeFormLockClearIntervalTicks", "形态禁止兜底清除间隔（tick）");
            m.put("removeFormLockClearIntervalTicks", removeFormLockClearIntervalTicks);
            m.put("_comment_hudEnabled", "HUD 技能图标总开关");
            m.put("hudEnabled", hudEnabled);
            m.put("_comment_hudTransformCheckInterval", "HUD 变身状态兜底刷新间隔（tick）");
            m.put("hudTransformCheckInterval", hudTransformCheckInterval);
            m.put("_comment_mouseWheelSwitchRequiresHold", "滚轮切换是否需要按住 Ctrl+V（true=按住才可用，false=裸滚轮也可切换）");
            m.put("mouseWheelSwitchRequiresHold", mouseWheelSwitchRequiresHold);
            m.put("_comment_switchPreviewHud", "是否显示左下角形态预览 HUD");
            m.put("switchPreviewHud", switchPreviewHud);
            m.put("_comment_switchOnKeyRelease", "松开 Ctrl+V 后确认切换（true=松开切换，false=滚动立即切换）");
            m.put("switchOnKeyRelease", switchOnKeyRelease);
            m.put("_comment_replaceFlyWithGlide", "飞行替换滑翔 buff 开关：true=飞行效果替换成滑翔，false=保留飞行效果");
            m.put("replaceFlyWithGlide", replaceFlyWithGlide);
            m.put("_comment_mightyCombatBaseDamageMin", "格斗基础伤害下限（无攻击 buff 时随机下限）");
            m.put("mightyCombatBaseDamageMin", mightyCombatBaseDamageMin);
            m.put("_comment_mightyCombatBaseDamageMax", "格斗基础伤害上限（无攻击 buff 时随机上限）");
            m.put("mightyCombatBaseDamageMax", mightyCombatBaseDamageMax);
            m.put("_comment_mightyCombatAirMultMin", "空中跳跃拳伤害倍率下限");
            m.put("mightyCombatAirMultMin", mightyCombatAirMultMin);
            m.put("_comment_mightyCombatAirMultMax", "空中跳跃拳伤害倍率上限");
            m.put("mightyCombatAirMultMax", mightyCombatAirMultMax);
            m.put("_comment_mightyCombatHeavyMultMin", "重击（终击拳/重拳）伤害倍率下限");
            m.put("mightyCombatHeavyMultMin", mightyCombatHeavyMultMin);
            m.put("_comment_mightyCombatHeavyMultMax", "重击（终击拳/重拳）伤害倍率上限");
            m.put("mightyCombatHeavyMultMax", mightyCombatHeavyMultMax);
            m.put("_comment_kabutoBulletEnabled", "甲斗子弹时间总开关：true=开启（甲斗形态拳键 F 触发 BULLET，需装 timeclock），false=关闭回落通用骑士拳");
            m.put("kabutoBulletEnabled", kabutoBulletEnabled);
            m.put("_comment_kabutoBulletDurationTicks", "甲斗子弹时间时长（tick，140=7秒，timeclock 变速到期自动恢复）");
            m.put("kabutoBulletDurationTicks", kabutoBulletDurationTicks);
            m.put("_comment_faizSymbolDurationTicks", "555骑士踢∅符号持续时间（tick，20=1秒）");
            m.put("faizSymbolDurationTicks", faizSymbolDurationTicks);
            m.put("_comment_faizSymbolParticleCount", "555骑士踢∅符号粒子数量");
            m.put("faizSymbolParticleCount", faizSymbolParticleCount);
            m.put("_comment_faizSymbolParticleSize", "555骑士踢∅符号粒子大小");
            m.put("faizSymbolParticleSize", faizSymbolParticleSize);
            m.put("_comment_faizSymbolRadius", "555骑士踢∅符号半径（格）");
            m.put("faizSymbolRadius", faizSymbolRadius);
            m.put("_comment_faizSymbolColorRed", "555骑士踢∅符号颜色-红（0-255）");
            m.put("faizSymbolColorRed", faizSymbolColorRed);
            m.put("_comment_faizSymbolColorGreen", "555骑士踢∅符号颜色-绿（0-255）");
            m.put("faizSymbolColorGreen", faizSymbolColorGreen);
            m.put("_comment_faizSymbolColorBlue", "555骑士踢∅符号颜色-蓝（0-255）");
            m.put("faizSymbolColorBlue", faizSymbolColorBlue);
            m.put("_comment_faizCombatEnergyCost", "55斩击/刺击每次消耗能量值");
            m.put("faizCombatEnergyCost", faizCombatEnergyCost);
            m.put("_comment_faizCombatCooldownTicks", "55斩击/刺击冷却（tick，600=30秒，各自独立）");
            m.put("faizCombatCooldownTicks", faizCombatCooldownTicks);
            m.put("_comment_faizSlashMagicDamage", "55斩击单次魔法伤害（点，磁刚穿过目标一次）");
            m.put("faizSlashMagicDamage", faizSlashMagicDamage);
            m.put("_comment_faizSlashMaxDamage", "55斩击单目标伤害上限（点，每目标只判一次）");
            m.put("faizSlashMaxDamage", faizSlashMaxDamage);
            m.put("_comment_faizStabMagicDamage", "55骑士拳（刺击）单次魔法伤害（点）");
            m.put("faizStabMagicDamage", faizStabMagicDamage);
            m.put("_comment_faizSlashReachBlocks", "55斩击弧光推进距离（格）");
            m.put("faizSlashReachBlocks", faizSlashReachBlocks);
            m.put("_comment_faizExplosionPower", "55斩击/刺击命中爆炸强度（MOB级不破坏地形，KRC原版=3）");
            m.put("faizExplosionPower", faizExplosionPower);
            m.put("_comment_faizExplodeDelayTicks", "55斩击/刺击爆炸标记延迟爆炸时间（tick，40=2秒，按KRC原版）");
            m.put("faizExplodeDelayTicks", faizExplodeDelayTicks);
            m.put("_comment_bladeCardEffectEnabled", "剑变身卡牌特效开关：true=保留卡牌穿过的特效，false=关闭特效但变身动作与盔甲出现时机不变");
            m.put("bladeCardEffectEnabled", bladeCardEffectEnabled);
            // The whole JSON text is written in one call. An IOException is logged and not
            // rethrown, so callers such as setRemoveFormLockEnabled never see a failed write.
            Files.writeString(f, GSON.toJson(m), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save settings.json: {}", e.toString());
        }
    }

    private static boolean bool(Object v, boolean fallback) {
        // Accepts only a real JSON boolean; the string "true" or the number 1 falls back.
        return v instanceof Boolean b ? b : fallback;
    }

    private static int intValue(Object v, int fallback) {
        // Accepts any Number and narrows it with intValue, so 2.0 becomes 2 and 2.9 also becomes
        // 2.
        return v instanceof Number n ? n.intValue() : fallback;
    }

    private static double doubleValue(Object v, double fallback) {
        // Accepts any Number as a double, so integer values in the file are widened.
        return v instanceof Number n ? n.doubleValue() : fallback;
    }

    /**
     * Option fields are volatile, so a value written by loadSettings on one thread is seen by
     * other threads reading through the getters. These initial values are what a fresh
     * settings.json is written with, and they stay for any key the file lacks.
     */
    private static volatile boolean removeFormLockEnabled = true;
    private static volatile boolean penaltyEnabled = true;
    private static volatile int penaltyThreshold = 6;
    private static volatile int penaltyResetHealth = 6;
    private static volatile int penaltyCooldownSeconds = 60;
    private static volatile int explosionPower = 2;
    private static volatile int knockbackStrength = 2;
    private static volatile boolean creativeImmune = true;

    public static boolean isRemoveFormLockEnabled() {
        return removeFormLockEnabled;
    }

    /**
     * This is the only setting with a setter here. It writes settings.json at once rather than
     * through the debounced path used by the data maps.
     */
    public static void setRemoveFormLockEnabled(boolean enabled) {
        removeFormLockEnabled = enabled;
        saveSettings();
    }

    public static boolean isPenaltyEnabled() {
        return penaltyEnabled;
    }

    public static int getPenaltyThreshold() {
        return penaltyThreshold;
    }

    public static int getPenaltyResetHealth() {
        return penaltyResetHealth;
    }

    public static int getPenaltyCooldownSeconds() {
        return penaltyCooldownSeconds;
    }

    public static int getExplosionPower() {
        return explosionPower;
    }

    public static int getKnockbackStrength() {
        return knockbackStrength;
    }

    public static boolean isCreativeImmune() {
        return creativeImmune;
    }

    private static volatile boolean penaltyLinesEnabled = true;
    private static volatile boolean transformLinesEnabled = true;

    public static boolean isPenaltyLinesEnabled() {
        return penaltyLinesEnabled;
    }

    public static boolean isTransformLinesEnabled() {
        return transformLinesEnabled;
    }

    /**
     * In ticks; at 20 ticks per second the default 40 is two seconds.
     */
    private static volatile int switchCooldownTicks = 40;

    public static int getSwitchCooldownTicks() {
        return switchCooldownTicks;
    }

    private static volatile boolean mobSkillsEnabled = true;

    public static boolean isMobSkillsEnabled() {
        return mobSkillsEnabled;
    }

    private static volatile boolean timeStopSoundEnabled = true;

    public static boolean isTimeStopSoundEnabled() {
        return timeStopSoundEnabled;
    }

    private static volatile boolean mightyCombatEnabled = true;

    public static boolean isMightyCombatEnabled() {
        return mightyCombatEnabled;
    }

    private static volatile boolean bladeCardEffectEnabled = true;

    /** 剑变身卡牌特效开关；false 时只关闭卡牌穿过特效，变身动作与盔甲出现时机不变。 */
    public static boolean isBladeCardEffectEnabled() {
        return bladeCardEffectEnabled;
    }

    private static volatile boolean mobChampionArmorProtectEnabled = true;

    /** Mob Champions盔甲保护开关：true=KRC怪物/KRC盔甲穿戴者不被Mob Champions替换盔甲。 */
    public static boolean isMobChampionArmorProtectEnabled() {
        return mobChampionArmorProtectEnabled;
    }

    /**
     * At 20 ticks per second the default 300 is 15 seconds and 400 is 20 seconds.
     */
    private static volatile int mobSkillCooldownTicks = 300;
    private static volatile int mobSkillInternalCooldownTicks = 400;

    public static int getMobSkillCooldownTicks() {
        return mobSkillCooldownTicks;
    }

    public static int getMobSkillInternalCooldownTicks() {
        return mobSkillInternalCooldownTicks;
    }

    private static volatile int penaltyLineChance = 50;
    private static volatile int transformLineChance = 50;

    public static int getPenaltyLineChance() {
        return penaltyLineChance;
    }

    public static int getTransformLineChance() {
        return transformLineChance;
    }

    private static volatile int mobSkillPunchRange = 4;

    public static int getMobSkillPunchRange() {
        return mobSkillPunchRange;
    }

    /**
     * A ratio rather than ticks or blocks, read through doubleValue so fractional values are kept.
     */
    private static volatile double mobSkillKickThreshold = 0.5;

    public static double getMobSkillKickThreshold() {
        return mobSkillKickThreshold;
    }

    private static volatile int mobSkillCheckInterval = 10;

    public static int getMobSkillCheckInterval() {
        return mobSkillCheckInterval;
    }

    private static volatile int mobSkillFallProtectionTicks = 120;

    public static int getMobSkillFallProtectionTicks() {
        return mobSkillFallProtectionTicks;
    }

    private static volatile double mobSkillKickJumpHeight = 0.45;

    public static double getMobSkillKickJumpHeight() {
        return mobSkillKickJumpHeight;
    }

    private static volatile double mobSkillKickForward = 0.7;

    public static double getMobSkillKickForward() {
        return mobSkillKickForward;
    }

    private static volatile double mobSkillPunchJumpHeight = 0.45;

    public static double getMobSkillPunchJumpHeight() {
        return mobSkillPunchJumpHeight;
    }

    private static volatile double mobSkillPunchForward = 0.6;

    public static double getMobSkillPunchForward() {
        return mobSkillPunchForward;
    }

    private static volatile int penaltyEquipLockSeconds = 20;

    public static int getPenaltyEquipLockSeconds() {
        return penaltyEquipLockSeconds;
    }

    private static volatile int lineDisplayRedelayTicks = 40;

    public static int getLineDisplayRedelayTicks() {
        return lineDisplayRedelayTicks;
    }

    private static volatile int removeFormLockClearIntervalTicks = 20;

    public static int getRemoveFormLockClearIntervalTicks() {
        return removeFormLockClearIntervalTicks;
    }

    private static volatile boolean hudEnabled = true;
    private static volatile int hudTransformCheckInterval = 10;

    public static boolean isHudEnabled() {
        return hudEnabled;
    }

    public static int getHudTransformCheckInterval() {
        return hudTransformCheckInterval;
    }

    private static volatile boolean mouseWheelSwitchRequiresHold = true;
    private static volatile boolean switchPreviewHud = true;
    private static volatile boolean switchOnKeyRelease = true;

    public static boolean isMouseWheelSwitchRequiresHold() {
        return mouseWheelSwitchRequiresHold;
    }

    public static boolean isSwitchPreviewHud() {
        return switchPreviewHud;
    }

    public static boolean isSwitchOnKeyRelease() {
        return switchOnKeyRelease;
    }

    // ===== Weapon mappings (supports multiple weapons per form) =====

    private static final Map<String, List<String>> weaponMappings = new ConcurrentHashMap<>();
    /**
     * Set at the very start of loadWeaponMappings, before the file is read, so it reports that
     * loading was attempted rather than that the file parsed.
     */
    private static boolean mappingsLoaded = false;

    /**
     * Rebuilds the map from built-in defaults first, then lays the file's entries over them key by
     * key. A file entry replaces the default for the same form, forms found only in the file are
     * added, and defaults absent from the file remain.
     */
    public static synchronized void loadWeaponMappings() {
        mappingsLoaded = true;
        // Clearing first means a reload drops forms that were removed from the file, except those
        // with a built-in default, which come back.
        weaponMappings.clear();

        // Built-in rider form -> weapon mappings.
        putDefault("kamenridercraft:kuuga_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:kuuga_rising_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_rising_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_rising_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:rx_core", "kamenridercraft:revolcane");
        putDefault("kamenridercraft:robo_core", "kamenridercraft:vortech_shooter");
        putDefault("kamenridercraft:bio_core", "kamenridercraft:bio_blade");
        putDefault("kamenridercraft:agito_storm", "kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_flame", "kamenridercraft:flame_saber");
        // A comma-separated value gives one form several weapons; putDefault turns this one into a
        // two-item list.
        putDefault("kamenridercraft:agito_trinity", "kamenridercraft:flame_saber,kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_burning", "kamenridercraft:shining_caliber_summoned");
        putDefault("kamenridercraft:agito_shining", "kamenridercraft:shining_caliber");

        // Shift cars: the Handle Sword.
        putDefault("kamenridercraft:speedshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:wildshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:technicshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:deadheatshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:formulashift", "kamenridercraft:handle_sword");

        // Mighty Action X Gashat: Gashacon Breaker.
        putDefault("kamenridercraft:mighty_action_x_gashat", "kamenridercraft:gashacon_breaker");
        // Rising Hopper Progrisekey: Progrise Hopper Blade.
        putDefault("kamenridercraft:rising_hopper_progrisekey", "kamenridercraft:progrise_hopper_blade");
        // Decade card: Ride Booker.
        putDefault("kamenridercraft:decade_card", "kamenridercraft:ride_booker");
        // Geats rider core ID: Magnum Shooter 40X.
        putDefault("kamenridercraft:geats_rider_core_id", "kamenridercraft:magnum_shooter_40x");

        Path f = dir().resolve("weapon_mappings.json");
        if (!Files.exists(f)) {
            // With no file yet, the defaults are only queued for a debounced write, so the file
            // appears once the countdown ends or flushPendingSaves runs.
            saveWeaponMappings();
        } else {
            try {
                String json = Files.readString(f, StandardCharsets.UTF_8);
                Type type = new TypeToken<Map<String, List<String>>>() {
                }.getType();
                Map<String, List<String>> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    for (Map.Entry<String, List<String>> e : loaded.entrySet()) {
                        // Entries with a null key, a null list or an empty list are skipped, so
                        // they cannot erase a default. Each list is copied into a mutable
                        // ArrayList.
                        if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                            weaponMappings.put(e.getKey(), new ArrayList<>(e.getValue()));
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A read or parse failure keeps only the built-in defaults, because Gson parses
                // the whole file before any entry is copied.
                GenericHenshinMod.LOGGER.warn("Failed to load weapon_mappings.json: {}", e.toString());
            }
        }
        // Broken marks are reloaded on every mapping load, which replaces whatever marks are in
        // memory with the file's.
        loadBrokenWeapons();
    }

    // form key -> list of weapon item ids currently marked broken.
    private static final Map<String, List<String>> brokenWeapons = new ConcurrentHashMap<>();

    /**
     * Kept in the config folder, not the world save, and read with the same skip rules as the
     * mappings. A missing or unreadable file leaves the map empty.
     */
    public static synchronized void loadBrokenWeapons() {
        brokenWeapons.clear();
        Path f = dir().resolve("broken_weapons.json");
        if (Files.exists(f)) {
            try {
                String json = Files.readString(f, StandardCharsets.UTF_8);
                Type type = new TypeToken<Map<String, List<String>>>() {}.getType();
                Map<String, List<String>> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    for (Map.Entry<String, List<String>> e : loaded.entrySet()) {
                        if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                            brokenWeapons.put(e.getKey(), new ArrayList<>(e.getValue()));
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load broken_weapons.json: {}", e.toString());
            }
        }
    }

    public static synchronized void saveBrokenWeapons() {
        // Marked dirty -- actual disk write happens in onServerTick after 40 ticks.
        brokenWeaponsDirty = true;
        // Each save call restarts the shared countdown. A burst of changes to any of the four maps
        // is therefore written once, 40 ticks after the last change.
        saveDelayTicks = 40;
    }

    /** Internal: writes broken weapons to disk (called from flushPendingSaves). */
    private static synchronized void writeBrokenWeapons() {
        // Serializes the whole map of form key to weapon ids, so the file mirrors memory as it
        // stands at flush time.
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("broken_weapons.json"),
                    GSON.toJson(brokenWeapons), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save broken_weapons.json: {}", e.toString());
        }
    }

    /** Whether this weapon of this form is currently marked broken. */
    public static boolean isWeaponBroken(String formKey, String wid) {
        // A null form or weapon counts as not broken.
        if (formKey == null || wid == null) {
            return false;
        }
        List<String> l = brokenWeapons.get(formKey);
        return l != null && l.contains(wid);
    }

    /** Mark a weapon of this form as broken. */
    public static void markWeaponBroken(String formKey, String wid) {
        if (formKey == null || wid == null) {
            return;
        }
        // computeIfAbsent creates the list on the first mark for a form. A weapon that is already
        // marked is not added twice and schedules no save.
        List<String> l = brokenWeapons.computeIfAbsent(formKey, k -> new ArrayList<>());
        if (!l.contains(wid)) {
            l.add(wid);
            saveBrokenWeapons();
        }
    }

    /** Clear a broken mark. */
    public static void clearWeaponBroken(String formKey, String wid) {
        if (formKey == null || wid == null) {
            return;
        }
        List<String> l = brokenWeapons.get(formKey);
        // Removing the last weapon also removes the form key, so the file holds no empty lists.
        // Nothing is saved when the weapon was not marked.
        if (l != null && l.remove(wid)) {
            if (l.isEmpty()) {
                brokenWeapons.remove(formKey);
            }
            saveBrokenWeapons();
        }
    }

    private static void putDefault(String key, String weaponsCsv) {
        List<String> v = new ArrayList<>();
        // Splits on commas, trims each part and drops blanks, so "a, b," gives [a, b]. A later
        // call for the same key replaces the earlier default.
        for (String s : weaponsCsv.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) {
                v.add(t);
            }
        }
        weaponMappings.put(key, v);
    }

    /** Mark weapon mappings dirty; the server tick will write to disk (debounced ~2 seconds). */
    public static synchronized void saveWeaponMappings() {
        weaponMappingsDirty = true;
        saveDelayTicks = 40; // 2 seconds
    }
    /** Internal: writes weapon mappings to disk (called from flushPendingSaves). */
    private static synchronized void writeWeaponMappings() {
        try {
            // Writes to the config folder, unlike remembered forms and form weapons, which go to
            // the world folder.
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("weapon_mappings.json"),
                    GSON.toJson(weaponMappings), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save weapon_mappings.json: {}", e.toString());
        }
    }

    public static boolean mappingsLoaded() {
        return mappingsLoaded;
    }

    /**
     * Returns the live map, not a copy. Edits made through it change memory at once but reach disk
     * only when something calls saveWeaponMappings.
     */
    public static Map<String, List<String>> weaponMappings() {
        return weaponMappings;
    }

    /**
     * A null or empty list removes the mapping rather than storing an empty one. Otherwise the
     * list is copied, so later changes to the caller's list do not leak in. formKey must be
     * non-null, because ConcurrentHashMap rejects null keys.
     */
    public static void setWeaponMapping(String formKey, List<String> weaponIds) {
        if (weaponIds == null || weaponIds.isEmpty()) {
            weaponMappings.remove(formKey);
        } else {
            weaponMappings.put(formKey, new ArrayList<>(weaponIds));
        }
        saveWeaponMappings();
    }

    // ===== Remembered forms (per player) =====

    private static final Map<String, List<String>> rememberedForms = new ConcurrentHashMap<>();

    public static synchronized void loadRememberedForms() {
        // Same rule as form weapons: the map starts empty, so another save's forms never stay
        // behind when this one has no file or a failed read.
        rememberedForms.clear();
        // Read from the world folder; with no world set, this is the config folder.
        Path f = worldDataDir().resolve("remembered_forms.json");
        if (Files.exists(f)) {
            try {
                String json = Files.readString(f, StandardCharsets.UTF_8);
                Type type = new TypeToken<Map<String, List<String>>>() {
                }.getType();
                // Keys are player UUIDs in string form, as built by rememberedForms(UUID). Unlike
                // form-weapon keys, they are not validated.
                Map<String, List<String>> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    // A null list in the file becomes an empty list.
                    loaded.forEach((uuid, list) ->
                            rememberedForms.put(uuid, list == null ? new ArrayList<>() : new ArrayList<>(list)));
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load remembered_forms.json: {}", e.toString());
            }
        }
    }

    /** Mark remembered forms dirty; the server tick will write to disk (debounced ~2 seconds). */
    public static synchronized void saveRememberedForms() {
        rememberedFormsDirty = true;
        // Debounce the disk write.
        saveDelayTicks = 40; // 2 seconds
    }
    /** Internal: writes remembered forms to disk (called from flushPendingSaves). */
    private static synchronized void writeRememberedForms() {
        try {
            // Creates the world's generic_henshin folder on the first write.
            Files.createDirectories(worldDataDir());
            Files.writeString(worldDataDir().resolve("remembered_forms.json"),
                    GSON.toJson(rememberedForms), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save remembered_forms.json: {}", e.toString());
        }
    }

    /**
     * Returns the stored list itself, creating and storing an empty one for a new player. Callers'
     * changes stay in memory but reach disk only after a save call. A null playerId throws
     * NullPointerException from toString.
     */
    public static List<String> rememberedForms(UUID playerId) {
        return rememberedForms.computeIfAbsent(playerId.toString(), k -> new ArrayList<>());
    }

    public static void rememberForm(UUID playerId, String formKey) {
        List<String> list = rememberedForms(playerId);
        // A form already in the list is ignored and schedules no write.
        if (!list.contains(formKey)) {
            list.add(formKey);
            saveRememberedForms();
        }
    }

    public static void forgetForm(UUID playerId, String formKey) {
        // Only an actual removal schedules a write. Forgetting an unknown form does nothing,
        // though the lookup still stores an empty list for a player who had none.
        if (rememberedForms(playerId).remove(formKey)) {
            saveRememberedForms();
        }
    }

    // ===== Per-form weapon data =====

    /**
     * formWeaponB64 maps '|'-separated form keys to base64 weapon data.
     * Persisted in world data so each save keeps its own copy (like remembered_forms).
     */
    private static final Map<String, String> formWeaponB64 = new ConcurrentHashMap<>();

    /** Accepts keys of three or four '|'-separated parts whose leading parts are non-empty. */
    private static boolean validFormWeaponKey(String key) {
        if (key == null) {
            return false;
        }
        // first <= 0 rejects a key with no '|' at all and a key starting with '|', whose first
        // part would be empty.
        int first = key.indexOf('|');
        if (first <= 0) {
            return false;
        }
        int second = key.indexOf('|', first + 1);
        // Rejects a missing second separator ("a|b" gives -1) and an empty second part ("a||c"
        // puts second at first + 1).
        if (second <= first + 1) {
            return false;
        }
        int third = key.indexOf('|', second + 1);
        // With exactly two separators the third part may be empty, so both "a|b|" and "a|b|c"
        // pass.
        if (third < 0) {
            return true;
        }
        // With a third separator, the third part must be non-empty and no fourth separator may
        // follow: "a|b|c|d" passes, while "a|b||d" and "a|b|c|d|e" fail.
        if (third <= second + 1) {
            return false;
        }
        return key.indexOf('|', third + 1) < 0;
    }

    public static synchronized void loadFormWeapons() {
        // The map starts empty, so a missing file or a failed read leaves no other save's weapons
        // in memory.
        formWeaponB64.clear();
        Path f = worldDataDir().resolve("form_weapons.json");
        if (Files.exists(f)) {
            try {
                String json = Files.readString(f, StandardCharsets.UTF_8);
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                Map<String, String> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    loaded.forEach((k, v) -> {
                        // Entries with a malformed key or a null value are dropped without a log
                        // line. Values are not checked as base64 here.
                        if (!validFormWeaponKey(k) || v == null) {
                            return;
                        }
                        formWeaponB64.put(k, v);
                    });
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load form_weapons.json: {}", e.toString());
            }
        }
    }

    /** Mark form weapons dirty; the server tick will write to disk (debounced ~2 seconds). */
    public static synchronized void saveFormWeapons() {
        formWeaponsDirty = true;
        saveDelayTicks = 40; // 2 seconds
    }
    /** Internal: writes form weapons to disk (called from flushPendingSaves). */
    private static synchronized void writeFormWeapons() {
        try {
            // Creates the world's generic_henshin folder on the first write, like
            // writeRememberedForms.
            Files.createDirectories(worldDataDir());
            Files.writeString(worldDataDir().resolve("form_weapons.json"),
                    GSON.toJson(formWeaponB64), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save form_weapons.json: {}", e.toString());
        }
    }


    // ===== Debounced save infrastructure =====
    private static boolean weaponMappingsDirty = false;
    /**
     * One flag per file, so a flush writes only what changed; all four share the single
     * saveDelayTicks countdown below.
     */
    private static boolean rememberedFormsDirty = false;
    private static boolean formWeaponsDirty = false;
    private static boolean brokenWeaponsDirty = false;
    /**
     * Run down by onServerTick; 0 means no countdown is running.
     */
    private static int saveDelayTicks = 0;

    /** Writes all pending saves immediately. */
    public static synchronized void flushPendingSaves() {
        // Each flag is cleared after its write even when the write only logged an IOException, so
        // that file is written again only once a later change marks it dirty.
        if (weaponMappingsDirty) { writeWeaponMappings(); weaponMappingsDirty = false; }
        if (rememberedFormsDirty) { writeRememberedForms(); rememberedFormsDirty = false; }
        if (formWeaponsDirty) { writeFormWeapons(); formWeaponsDirty = false; }
        if (brokenWeaponsDirty) { writeBrokenWeapons(); brokenWeaponsDirty = false; }
        // Resetting the countdown keeps onServerTick from flushing again for changes that are
        // already written.
        saveDelayTicks = 0;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Counts down only while something is dirty. Because each save call resets the count to
        // 40, writes wait for 40 ticks with no further save call, about two seconds at 20 ticks
        // per second.
        if (saveDelayTicks > 0 && (weaponMappingsDirty || rememberedFormsDirty || formWeaponsDirty || brokenWeaponsDirty)) {
            // Pre-decrement: a count of 40 reaches 0 on the 40th tick after the last save call,
            // and the flush runs on that tick.
            if (--saveDelayTicks <= 0) {
                flushPendingSaves();
            }
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // Writes anything still pending when the server stops, so changes made in the last 40
        // ticks are not left waiting on a countdown that will no longer run.
        flushPendingSaves();
    }

    public static String getFormWeaponB64(String formKey) {
        // Returns null when no data is stored for the key.
        return formWeaponB64.get(formKey);
    }

    public static void setFormWeaponB64(String formKey, String b64) {
        // The key is not checked here. A key that fails validFormWeaponKey is written out but
        // dropped on the next loadFormWeapons. A null key or value throws, because the map rejects
        // nulls.
        formWeaponB64.put(formKey, b64);
        saveFormWeapons();
    }

    public static void removeFormWeaponB64(String formKey) {
        // Only removing an existing entry schedules a write.
        if (formWeaponB64.remove(formKey) != null) {
            saveFormWeapons();
        }
    }

    public static boolean kickMode(java.util.UUID id) {
        // A player with no stored choice gets kick mode (true); only an explicit false turns it
        // off.
        Boolean v = kickMode.get(id);
        return v == null || v; // default kick
    }

    public static void setKickMode(java.util.UUID id, boolean kick) {
        // Held only in memory and not written to any file, so it resets when the game restarts;
        // clearPlayer removes it.
        kickMode.put(id, kick);
    }

    /**
     * Last form of a player, kept per group. Forms containing {@code _hyper}
     * share a single entry per player instead.
     */
    private static final Map<String, String> lastForm = new ConcurrentHashMap<>();

    public static String lastForm(java.util.UUID id, String group) {
        // Reads only the per-group entry. A _hyper form stored by setLastForm is found through
        // lastFormShared, not here.
        return lastForm.get(lastFormKey(id, group));
    }

    public static void setLastForm(java.util.UUID id, String group, String form) {
        // All _hyper forms share one entry.
        if (form != null && form.contains("_hyper")) {
            lastForm.put(id + "|__hyper_shared__", form);
        } else {
            lastForm.put(lastFormKey(id, group), form);
        }
    }

    private static String lastFormKey(java.util.UUID id, String group) {
        // Builds "<uuid>|<group>"; a null group gives "<uuid>|null".
        return id + "|" + group;
    }
    /** Last form stored in the shared hyper entry. */
    public static String lastFormShared(java.util.UUID id) {
        // Returns null until a _hyper form has been stored for this player.
        return lastForm.get(id + "|__hyper_shared__");
    }

    /** Forget kick mode, last forms and remembered forms of a player. */
    public static void clearPlayer(java.util.UUID id) {
        // The "<uuid>|" prefix matches both the per-group entries and the shared hyper entry.
        // Remembered forms are the player's saved data and stay, as do form weapons and broken
        // marks.
        kickMode.remove(id);
        // UUID strings have a fixed length, so one player's "<uuid>|" prefix cannot match another
        // player's keys.
        String prefix = id + "|";
        // removeIf on the key set view removes the matching entries from the map itself.
        lastForm.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public static int getMobSkillKickRange() {
        return mobSkillKickRange;
    }

    public static int getMobSkillWindupTicks() {
        return mobSkillWindupTicks;
    }

    public static int getMobSkillPunchWindupTicks() {
        return mobSkillPunchWindupTicks;
    }

    public static double getMobSkillKickJumpOverride() {
        return mobSkillKickJumpOverride;
    }

    public static boolean isReplaceFlyWithGlideEnabled() {
        return replaceFlyWithGlide;
    }

    public static int getMightyCombatBaseDamageMin() {
        return mightyCombatBaseDamageMin;
    }

    public static int getMightyCombatBaseDamageMax() {
        return mightyCombatBaseDamageMax;
    }

    public static double getMightyCombatAirMultMin() {
        return mightyCombatAirMultMin;
    }

    public static double getMightyCombatAirMultMax() {
        return mightyCombatAirMultMax;
    }

    public static double getMightyCombatHeavyMultMin() {
        return mightyCombatHeavyMultMin;
    }

    public static double getMightyCombatHeavyMultMax() {
        return mightyCombatHeavyMultMax;
    }

    public static boolean isKabutoBulletEnabled() {
        return kabutoBulletEnabled;
    }

    /**
     * In ticks; the default 140 is seven seconds at 20 ticks per second.
     */
    public static int getKabutoBulletDurationTicks() {
        return kabutoBulletDurationTicks;
    }

    public static int getFaizSymbolDurationTicks() {
        return faizSymbolDurationTicks;
    }

    public static int getFaizSymbolParticleCount() {
        return faizSymbolParticleCount;
    }

    public static double getFaizSymbolParticleSize() {
        return faizSymbolParticleSize;
    }

    public static double getFaizSymbolRadius() {
        return faizSymbolRadius;
    }

    public static int getFaizSymbolColorRed() {
        return faizSymbolColorRed;
    }

    public static int getFaizSymbolColorGreen() {
        return faizSymbolColorGreen;
    }

    public static int getFaizSymbolColorBlue() {
        return faizSymbolColorBlue;
    }

    public static int getFaizCombatEnergyCost() {
        return faizCombatEnergyCost;
    }

    /**
     * In ticks; the default 600 is 30 seconds.
     */
    public static int getFaizCombatCooldownTicks() {
        return faizCombatCooldownTicks;
    }

    public static int getFaizSlashMagicDamage() {
        return faizSlashMagicDamage;
    }

    public static int getFaizSlashMaxDamage() {
        return faizSlashMaxDamage;
    }

    public static int getFaizStabMagicDamage() {
        return faizStabMagicDamage;
    }

    public static int getFaizSlashReachBlocks() {
        return faizSlashReachBlocks;
    }

    public static int getFaizExplosionPower() {
        return faizExplosionPower;
    }

    public static int getFaizExplodeDelayTicks() {
        return faizExplodeDelayTicks;
    }

    /**
     * Declared after the methods that use it, which is fine in Java: static fields are set up
     * during class initialisation, before any outside call can reach those methods.
     */
    private static final Map<java.util.UUID, Boolean> kickMode = new ConcurrentHashMap<>();

    // ===== settings.json option fields (defaults; overridden in loadSettings) =====
    private static volatile int mobSkillKickRange = 6;
    /**
     * Like the fields above, these defaults apply until loadSettings runs and remain for any key
     * missing from settings.json.
     */
    private static volatile int mobSkillWindupTicks = 15;
    private static volatile int mobSkillPunchWindupTicks = 5;
    private static volatile double mobSkillKickJumpOverride = 0.98;
    private static volatile boolean replaceFlyWithGlide = true;
    private static volatile int mightyCombatBaseDamageMin = 3;
    private static volatile int mightyCombatBaseDamageMax = 6;
    private static volatile double mightyCombatAirMultMin = 1.5;
    private static volatile double mightyCombatAirMultMax = 2.0;
    private static volatile double mightyCombatHeavyMultMin = 1.5;
    private static volatile double mightyCombatHeavyMultMax = 2.5;
    private static volatile boolean kabutoBulletEnabled = true;
    private static volatile int kabutoBulletDurationTicks = 140;
    private static volatile int faizSymbolDurationTicks = 20;
    private static volatile int faizSymbolParticleCount = 150;
    private static volatile double faizSymbolParticleSize = 1.2;
    private static volatile double faizSymbolRadius = 1.0;
    private static volatile int faizSymbolColorRed = 255;
    private static volatile int faizSymbolColorGreen = 34;
    private static volatile int faizSymbolColorBlue = 34;
    private static volatile int faizCombatEnergyCost = 75;
    private static volatile int faizCombatCooldownTicks = 600;
    private static volatile int faizSlashMagicDamage = 15;
    private static volatile int faizSlashMaxDamage = 15;
    private static volatile int faizStabMagicDamage = 10;
    private static volatile int faizSlashReachBlocks = 5;

    private static volatile int faizExplosionPower = 3;

    /**
     * In ticks; the default 40 is two seconds.
     */
    private static volatile int faizExplodeDelayTicks = 40;
    private static boolean settingsLoaded = false;
}
