/*
 * Turns a fresh left-mouse press into one request to the server. Once registerEvents hooks it in,
 * the handler polls GLFW on each client tick and fires only on the tick the button goes from up to
 * down. It keeps a 5-tick gap measured in the player's tickCount, and sends the packet only when
 * either hand holds one of four weapons looked up in the kamenridercraft namespace. Two static
 * fields carry the press state and the last send tick between ticks.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.AgitoEmptySlashPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * 空挥客户端侦测 — 每 tick 直接用 GLFW 轮询左键状态，在按下的那一 tick，
 * 若主手或副手持有亚极陀武器，则向服务端发送空挥包。
 */
public final class AgitoCombatClient {

    private AgitoCombatClient() {}

    // ── client tick 防抖 ──
    private static int lastEmptySlashTick = Integer.MIN_VALUE;
    /** 上一 tick 左键是否仍按住；按住不放不会重复触发 */
    private static boolean lastLeftPressed = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Every early exit clears lastLeftPressed, so a button held while a screen was open
            // counts as a new press once the screen closes.
            if (mc.screen != null || mc.level == null) { lastLeftPressed = false; return; }
            if (!((Object) mc.player instanceof LocalPlayer player)) { lastLeftPressed = false; return; }

            // A null window or a zero handle cannot be polled, so it is treated like the case with
            // no player.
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
            lastLeftPressed = true;

            int nowTick = player.tickCount;
            // The long cast keeps the first subtraction from overflowing. 100 - Integer.MIN_VALUE
            // is 2147483748, well past the cooldown. A press at tick 100 blocks presses until tick
            // 105. A new player entity (respawn, relog) counts from 0 again and is not held back.
            if (nowTick >= lastEmptySlashTick && (long) nowTick - lastEmptySlashTick < 5) return;

            // 主手或副手须持有亚极陀武器
            if (weaponId(player.getMainHandItem()) == null && weaponId(player.getOffhandItem()) == null) return;

            // The cooldown starts only when a packet is actually sent; a press with no weapon in
            // hand does not reset it.
            lastEmptySlashTick = nowTick;
            PacketDistributor.sendToServer(new AgitoEmptySlashPacket());
        } catch (Throwable t) {
            // 客户端侦测失败时静默忽略
        }
    }

    /** 是亚极陀武器时返回其描述 ID，否则返回 null */
    private static String weaponId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        Item item = stack.getItem();
        // All four items are looked up in the registry again on each call; any other item gives
        // null.
        if (item != krcItem("flame_saber") && item != krcItem("storm_halberd")
                && item != krcItem("shining_caliber")
                && item != krcItem("shining_caliber_summoned")) return null;
        // onClientTick only uses this return value as a found-or-not flag.
        return stack.getDescriptionId();
    }

    private static Item krcItem(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(AgitoCombatClient::onClientTick);
    }
}
