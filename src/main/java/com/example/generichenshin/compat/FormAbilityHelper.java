package com.example.generichenshin.compat;

import com.example.generichenshin.kabuto.KabutoForms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 客户端 HUD 技能槽解析：按本地玩家的腰带与形态（客户端镜像可见）推断踢/拳键会发动的 KRC 技能，
 * 以及帝骑等"木偶"腰带当前模仿的骑士。Client-only; index 1 is the kick slot, 2 the punch slot.
 */
public final class FormAbilityHelper {
    private static final String KRC = "kamenridercraft";
    private static final ResourceLocation PUNCH_ICON = ResourceLocation.fromNamespaceAndPath(KRC, "textures/mob_effect/punch.png");
    private static final ResourceLocation KICK_ICON = ResourceLocation.fromNamespaceAndPath(KRC, "textures/mob_effect/rider_kick.png");
    /** Series a Decade form can copy, in the order DecadeKickController tests them. */
    private static final List<String> REPLICA_SERIES = List.of("agito", "blade", "faiz", "kuuga", "kabuto", "kiva", "wizard", "w");
    /** Resource lookups, misses included, are cached per path. */
    private static final Map<ResourceLocation, Boolean> PRESENT = new HashMap<>();

    private FormAbilityHelper() {}

    public static boolean shouldHidePunch() {
        return getClientAbility(2) == null;
    }

    public static boolean shouldHideKick() {
        return getClientAbility(1) == null;
    }

    /** Rider name to logo series: lower case, with spaces and dashes as underscores. */
    public static String normalizeLogoName(String riderName) {
        return riderName.trim().toLowerCase().replace(' ', '_').replace('-', '_');
    }

    /**
     * The KRC ability a key starts for the local player's own belt: the native kick the kick route
     * falls to for this rider, or KRC's generic rider punch/kick. Null without a belt.
     */
    public static String getClientAbility(int index) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return null;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return null;
        if (index == 2) return "rider_punch";
        String rider = KrcCompat.getRiderName(belt.getItem());
        String kick = rider == null ? null : nativeKick(rider.toLowerCase());
        return kick != null ? kick : "rider_kick";
    }

    /**
     * For a Decade belt in another rider's form: the native kick that form starts (kick slot
     * only). Null otherwise, so the HUD keeps its default.
     */
    public static String resolveReplicaAbility(Player player, boolean kickSlot) {
        String form = replicaForm(player);
        return form == null || !kickSlot ? null : nativeKick(form);
    }

    /** Null for ability ids without an icon among KRC's effect textures. */
    public static ResourceLocation getAbilityIcon(String abilityId) {
        if ("rider_punch".equals(abilityId)) return PUNCH_ICON;
        if ("rider_kick".equals(abilityId)) return KICK_ICON;
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(KRC, "textures/mob_effect/" + abilityId + ".png");
        return present(rl) ? rl : null;
    }

    /** The logo of the series a Decade belt is copying, if that logo exists. */
    public static ResourceLocation getReplicaRiderLogo(Player player) {
        String form = replicaForm(player);
        if (form == null) return null;
        for (String series : REPLICA_SERIES) {
            if (!containsSeries(form, series)) continue;
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(KRC, "textures/item/" + series + "_logo.png");
            return present(rl) ? rl : null;
        }
        return null;
    }

    /** Same name tests as DecadeKickController.tryKickNative and its Kabuto branch. */
    private static String nativeKick(String name) {
        if (name.contains("kiva")) return "kiva_kick";
        if (name.contains("wizard")) return "wizard_kick_flame";
        if (name.contains("cyclone") || name.contains("joker") || name.contains("w_card")) return "joker_memory_kick";
        if (name.contains("kabuto") && !KabutoForms.isMaskForm(null, name)) return "kabuto_kick";
        return null;
    }

    /** "w" stands for the W forms, which the form ids name by memory. */
    private static boolean containsSeries(String form, String series) {
        if (!series.equals("w")) return form.contains(series);
        return form.contains("cyclone") || form.contains("joker") || form.contains("w_card");
    }

    /**
     * The lower-case id of the first non-base form in a worn Decade belt's slots 0 to 5, as
     * DecadeKickController reads the current form; null for other belts or the Decade base form.
     */
    private static String replicaForm(Player player) {
        if (player == null) return null;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return null;
        String rider = KrcCompat.getRiderName(belt.getItem());
        if (rider == null || !rider.toLowerCase().contains("decade")) return null;
        List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
        for (int i = 0; i < 6; i++) {
            String id = KrcCompat.getFormItemId(belt, i);
            if (id == null || id.isEmpty() || base.contains(id)) continue;
            String lower = id.toLowerCase();
            return lower.contains("decade") || lower.contains("k_touch") ? null : lower;
        }
        return null;
    }

    private static boolean present(ResourceLocation rl) {
        return PRESENT.computeIfAbsent(rl, k -> Minecraft.getInstance().getResourceManager().getResource(k).isPresent());
    }
}
