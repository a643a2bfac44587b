/*
 * Draws the transformation HUD layer. It has a form-switch preview strip in the lower left. While
 * kick mode is on and the player is transformed, it also draws a punch slot and a kick slot with
 * cooldown shading. render runs on every frame, but it recomputes the transformed flag, the hide
 * flags and both slot icons only at a refresh. A refresh happens when the tick interval from
 * HenshinConfig has passed, when the tick count has gone backwards, or when lastCheckTick is -1,
 * which onEquipmentChange sets. Between refreshes it draws from static caches, so icon choices
 * reflect the state at the last refresh.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.compat.FormAbilityHelper;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.ZioTimeStopService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

/**
 * 客户端 HUD 覆盖层。
 *
 * 渲染防护：
 * - mc.player 可能为 null（主菜单/加载中），此时不渲染。
 * - 物品渲染 try-catch 降级到屏障方块。
 */
public final class ClientHudOverlay {
    private ClientHudOverlay() {}

    /**
     * Frame texture that drawSlot draws at 18x18, two pixels out from each 14x14 slot icon on
     * every side.
     */
    private static final ResourceLocation HOLDER = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/gui/hud/ability_overlay.png");
    private static final ResourceLocation PUNCH_ICON = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/mob_effect/punch.png");
    private static final ResourceLocation KICK_ICON = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/mob_effect/rider_kick.png");
    private static final ResourceLocation ZIO_WATCH_ICON = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/item/zi_o_ridewatch.png");

    /**
     * Keyed by normalized series name. It also stores the KICK_ICON fallback, so a series with no
     * logo texture is probed in the resource manager only once. Nothing here removes entries.
     */
    private static final Map<String, ResourceLocation> RIDER_ICON_CACHE =
            new HashMap<>();
    /**
     * Maps a form id to the stack drawn in the preview strip and is filled lazily through itemFor.
     * Ids that fail to resolve are cached as barrier stacks too, so a bad id is parsed only once.
     */
    private static final Map<String, ItemStack> PREVIEW_ITEM_CACHE = new HashMap<>();

    // HUD 位置常量
    private static final double HUD_CENTER_X_RATIO = 0.22;
    private static final double HUD_Y_RATIO = 0.875;
    /**
     * Distance from the punch slot's left edge to the kick slot's left edge. With 14-pixel slots
     * this leaves a 27-pixel gap between them.
     */
    private static final int HUD_SLOT_GAP = 41;
    private static final int HUD_SLOT_SIZE = 14;

    // 预览面板布局常量
    private static final int PREVIEW_X = 4;
    /**
     * baseY is the scaled screen height minus this value, so the strip stays a fixed distance
     * above the bottom edge at any window size.
     */
    private static final int PREVIEW_BOTTOM_OFFSET = 34;

    // 状态轮询 — 每 HUD_TRANSFORM_CHECK_INTERVAL tick 检查一次变身状态，其余返回缓存
    private static long lastCheckTick = -1;
    /**
     * These flags and icons are written together in render's refresh block and read unchanged on
     * every frame until the next refresh.
     */
    private static boolean transformedCache = false;
    private static boolean hidePunchCache = false;
    private static boolean hideKickCache = false;
    private static ResourceLocation punchIconCache;
    private static ResourceLocation kickIconCache;

    /**
     * Adds the layer above all other registered GUI layers, so render is called on each HUD draw.
     */
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("generic_henshin", "henshin_hud"),
                ClientHudOverlay::render
        );
    }

    /**
     * 手持/装备变化时立即刷新 HUD 缓存。
     * 确保切换装备时 HUD 图标立即更新，无需等待下一轮轮询。
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof LocalPlayer) {
            // Only the local player's changes count. Setting -1 makes the next frame's shouldCheck
            // true whatever the configured interval is.
            lastCheckTick = -1;
        }
    }

    private static void render(GuiGraphics graphics, DeltaTracker partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !HenshinConfig.isHudEnabled()) {
            return;
        }
        LocalPlayer player = mc.player;

        // 按本地玩家 tickCount 轮询刷新缓存；tickCount 回退时也立即刷新。
        // 刷新阈值来自 HenshinConfig.getHudTransformCheckInterval()。
        long tickNow = player.tickCount;
        // With an interval of 20 and a last refresh at tick 100, tick 110 gives 10 and reuses the
        // caches, while tick 120 gives 20 and refreshes. A new player entity that counts from 0
        // again gives a negative difference, which also refreshes.
        boolean shouldCheck = lastCheckTick < 0 || (tickNow - lastCheckTick) < 0
                || (tickNow - lastCheckTick) >= HenshinConfig.getHudTransformCheckInterval();
        if (shouldCheck) {
            lastCheckTick = tickNow;
            // ensureInit runs first and short-circuits, so isTransformed is not called when it
            // returns false.
            transformedCache = KrcCompat.ensureInit() && KrcCompat.isTransformed(player);
            hidePunchCache = FormAbilityHelper.shouldHidePunch();
            hideKickCache = FormAbilityHelper.shouldHideKick();
            // Index 2 selects the punch slot and index 1 the kick slot in getFormAbilityIcon.
            ResourceLocation newPunchIcon = getFormAbilityIcon(2, PUNCH_ICON, player);
            // 时停期间显示时停技能图标
            ResourceLocation timeStopped =
                    ZioTimeStopService.isTimeStopActive(player)
                            ? ZioTimeStopService.getSkillIcon(player) : null;
            // An active time stop overrides whatever form or replica icon was resolved for the
            // punch slot. It does not affect the kick slot.
            if (timeStopped != null) {
                newPunchIcon = timeStopped;
            }
            punchIconCache = newPunchIcon;
            // The kick slot's fallback is the belt's series logo rather than the fixed kick
            // texture.
            kickIconCache = getFormAbilityIcon(1, getRiderKickIcon(player), player);
        }

        // The preview is drawn whether or not the player is transformed or in kick mode.
        renderSwitchPreview(graphics, mc);

        if (ClientGameEvents.isKickModeLocal() && transformedCache) {
            int screenWidth = graphics.guiWidth();
            int screenHeight = graphics.guiHeight();
            // Subtracting 7 centres the 14-pixel slot on the ratio point. For example, a 427x240
            // GUI gives centerX (int)93.94 - 7 = 86 and y 210 - 7 = 203, and the kick slot then
            // sits at x 127.
            int centerX = (int) (screenWidth * HUD_CENTER_X_RATIO) - 7;
            int y = (int) (screenHeight * HUD_Y_RATIO) - 7;
            // Each hide flag drops only its own slot, and the other slot keeps its position.
            if (!hidePunchCache) {
                drawSlot(graphics, centerX, y, punchIconCache, ClientGameEvents.punchCooldown);
            }
            if (!hideKickCache) {
                drawSlot(graphics, centerX + HUD_SLOT_GAP, y, kickIconCache, ClientGameEvents.kickCooldown);
            }
        }
    }

    /**
     * 根据脚部腰带返回对应系列的 _logo.png 图标，找不到时返回默认踢击图标。
     */
    private static ResourceLocation getRiderKickIcon(LocalPlayer player) {
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        // An empty boots slot or a non-belt item returns the default texture without touching the
        // cache.
        if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem())) {
            return KICK_ICON;
        }

        String beltId = KrcCompat.getRiderName(beltStack.getItem());
        if (beltId == null || beltId.isEmpty()) return KICK_ICON;
        // 归一化系列名
        String series = FormAbilityHelper.normalizeLogoName(beltId);
        // The normalized series name is the cache key, so belts that normalize to the same series
        // share one lookup.
        ResourceLocation cached = RIDER_ICON_CACHE.get(series);
        if (cached != null) return cached;
        ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath(
                "kamenridercraft", "textures/item/" + series + "_logo.png");
        ResourceLocation result = Minecraft.getInstance().getResourceManager()
                .getResource(candidate).isPresent() ? candidate : KICK_ICON;
        RIDER_ICON_CACHE.put(series, result);
        return result;
    }

    // ── 技能图标系统 ────────────────────────────────────────────────────────

    /**
     * 获取 HUD 槽位图标：
     * 1. 踢击模式下优先使用木偶技能图标；索引 1 其次使用木偶骑士 logo。
     * 2. 否则使用客户端技能对应的图标。
     * 3. 都没有时返回 defaultLocation。
     */
    private static ResourceLocation getFormAbilityIcon(int index, ResourceLocation defaultLocation, LocalPlayer player) {
        if (ClientGameEvents.isKickModeLocal()) {
            // The boolean tells the helper whether the kick slot is asked for. In kick mode the
            // client ability path below is never consulted.
            String replicaAbilityId = FormAbilityHelper.resolveReplicaAbility(player, index == 1);
            ResourceLocation ric = replicaAbilityId != null
                    ? FormAbilityHelper.getAbilityIcon(replicaAbilityId) : null;
            if (ric != null) return ric;
            // Only the kick slot falls back to the replica rider's logo before the default.
            if (index == 1) {
                ResourceLocation riderLogo = FormAbilityHelper.getReplicaRiderLogo(player);
                if (riderLogo != null) return riderLogo;
            }
            return defaultLocation;
        }

        // Outside kick mode the icon comes from the locally known ability for this slot. A missing
        // ability or a missing icon both give the default.
        String abilityId = FormAbilityHelper.getClientAbility(index);
        ResourceLocation ic = abilityId != null
                ? FormAbilityHelper.getAbilityIcon(abilityId) : null;
        return ic != null ? ic : defaultLocation;
    }

    /** 返回当前腰带对应的系列 logo，无玩家时返回默认踢击图标。 */
    public static ResourceLocation getRiderSeriesLogo() {
        Minecraft mc = Minecraft.getInstance();
        // Callers outside render can use this without a loaded player. With a player it shares
        // getRiderKickIcon's cache.
        if (mc.player == null) return KICK_ICON;
        return getRiderKickIcon(mc.player);
    }

    private static void renderSwitchPreview(GuiGraphics graphics, Minecraft mc) {
        if (!ClientGameEvents.isSwitchPreviewVisible()) {
            return;
        }
        List<String> previewForms = ClientGameEvents.getPreviewFormIds();
        if (previewForms == null || previewForms.isEmpty()) {
            return;
        }

        int index = ClientGameEvents.getPreviewIndex();
        int count = previewForms.size();
        // floorMod keeps all three indices in range for negative or overlarge values. With 3
        // forms, index 0 gives prev 2, selected 0 and next 1, and index -1 selects 2. With 1 form
        // all three are the same entry.
        int selected = Math.floorMod(index, count);
        int prev = Math.floorMod(index - 1, count);
        int next = Math.floorMod(index + 1, count);

        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int baseY = screenHeight - PREVIEW_BOTTOM_OFFSET;

        ItemStack prevStack = PREVIEW_ITEM_CACHE.computeIfAbsent(previewForms.get(prev), ClientHudOverlay::itemFor);
        graphics.renderItem(prevStack, PREVIEW_X, baseY + 4);

        ItemStack centerStack = PREVIEW_ITEM_CACHE.computeIfAbsent(previewForms.get(selected), ClientHudOverlay::itemFor);
        graphics.pose().pushPose();
        // The centre item is scaled 1.5 times, so its 16 pixels span about 24 from x 22. The next
        // item at x 48 and the label at x 66 are placed to the right of that.
        graphics.pose().translate(PREVIEW_X + 18, baseY, -75.0F);
        graphics.pose().scale(1.5f, 1.5f, 1.5f);
        graphics.renderItem(centerStack, 0, 0);
        graphics.pose().popPose();

        ItemStack nextStack = PREVIEW_ITEM_CACHE.computeIfAbsent(previewForms.get(next), ClientHudOverlay::itemFor);
        graphics.renderItem(nextStack, PREVIEW_X + 44, baseY + 4);

        // A barrier stands for an unresolved form, so it is labelled "?" rather than with the
        // barrier's own name.
        MutableComponent label = centerStack.is(Items.BARRIER)
                ? Component.literal("?") : Component.translatable(centerStack.getDescriptionId());
        graphics.drawString(mc.font, truncateName(label.getString()), PREVIEW_X + 62, baseY + 6, 0xFFFFFF);

        if (ClientGameEvents.isDeleteActive()) {
            graphics.drawString(mc.font, "删除", PREVIEW_X, baseY - 8, 0xFF5555);
        }
    }

    private static String truncateName(String s) {
        // Names longer than 12 characters are cut to their first 12 characters with "..."
        // appended. For example, a 15-character name becomes 12 characters plus the ellipsis.
        return s.length() > 12 ? s.substring(0, 12) + "..." : s;
    }

    /** 根据 form ID 获取渲染用的 ItemStack，找不到时返回屏障方块 */
    private static ItemStack itemFor(String formId) {
        try {
            // An unknown id comes back as air, and a malformed id throws. Both cases fall through
            // to the barrier.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
            if (item != Items.AIR) {
                return new ItemStack(item);
            }
        } catch (Throwable ignored) {
            // 坏 ID 或注册表异常，使用屏障方块
        }
        // Any parse or registry failure, or an unknown id (the registry gives air), renders as a
        // barrier instead of breaking the HUD.
        return new ItemStack(Items.BARRIER);
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y, ResourceLocation icon, int cooldown) {
        // The holder is drawn first so that the icon and any cooldown shade are drawn over it.
        graphics.blit(HOLDER, x - 2, y - 2, 0.0F, 0.0F, 18, 18, 18, 18);
        graphics.blit(icon, x, y, 0.0F, 0.0F, HUD_SLOT_SIZE, HUD_SLOT_SIZE, HUD_SLOT_SIZE, HUD_SLOT_SIZE);
        if (cooldown > 0) {
            // Any positive cooldown covers the whole icon in translucent black. The shade does not
            // scale with the time remaining.
            int darkness = 0xAA000000;
            graphics.fill(x, y, x + HUD_SLOT_SIZE, y + HUD_SLOT_SIZE, darkness);
        }
    }
}
