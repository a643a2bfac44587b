package com.example.generichenshin.client;

import com.example.generichenshin.network.BladeEmptySlashPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * 空挥客户端侦测 — 每 tick 直接用 GLFW 轮询左键状态，在按下的那一 tick，
 * 若准星未对准实体且主手持有 Blade 武器，则向服务端发送空挥包。
 */
public final class BladeCombatClient {

    private BladeCombatClient() {}

    // ── client tick 防抖 ──
    private static int lastEmptySlashTick = Integer.MIN_VALUE;
    /** 上一 tick 左键是否仍按住；按住不放不会重复触发 */
    private static boolean lastLeftPressed = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Every early exit clears the held flag, so a button still down once the condition
            // ends counts as a new press.
            if (mc.screen != null || mc.level == null) { lastLeftPressed = false; return; }
            if (!((Object) mc.player instanceof LocalPlayer player)) { lastLeftPressed = false; return; }

            long windowHandle = mc.getWindow() == null ? 0L : mc.getWindow().getWindow();
            if (windowHandle == 0L) { lastLeftPressed = false; return; }

            boolean nowLeftPressed = GLFW.glfwGetMouseButton(windowHandle,
                    GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

            // 松开左键后重置，下一次按下才重新计算
            if (!nowLeftPressed) {
                lastLeftPressed = false;
                return;
            }

            // 仍是上一次的按住状态，不再触发
            if (lastLeftPressed) return;
            // Set before the entity and cooldown checks. A press aimed at an entity or made during
            // cooldown is used up and not retried while held.
            lastLeftPressed = true;

            // 准星对准实体时交给普通攻击处理
            HitResult hit = mc.hitResult;
            HitResult.Type hitType = hit == null ? HitResult.Type.MISS : hit.getType();
            if (hitType == HitResult.Type.ENTITY) return;

            int nowTick = player.tickCount;
            // The long cast keeps the first subtraction from overflowing Integer.MIN_VALUE. A
            // press at tick 100 blocks presses until tick 105. A new player entity (respawn,
            // relog) counts from 0 again and is not held back.
            if (nowTick >= lastEmptySlashTick && (long) nowTick - lastEmptySlashTick < 5) return;

            // 主手须持有 blayrouzer 或 kingrouzer
            ItemStack main = player.getMainHandItem();
            // Only the main hand counts. The off-hand is never checked.
            if (main.isEmpty()) return;
            Item mainItem = main.getItem();
            // Compared by identity against registry entries, which are looked up on every call.
            if (mainItem != krcItem("blayrouzer") && mainItem != krcItem("kingrouzer")) return;

            lastEmptySlashTick = nowTick;
            PacketDistributor.sendToServer(new BladeEmptySlashPacket());
        } catch (Throwable t) {
            // 客户端侦测失败时静默忽略
        }
    }

    private static Item krcItem(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
    }

    /** 把 tick 监听注册到 NeoForge 事件总线 */
    public static void registerEvents() {
        // addListener takes the event type, ClientTickEvent.Post, from the method's parameter.
        NeoForge.EVENT_BUS.addListener(BladeCombatClient::onClientTick);
    }
}
