/*
 * Client side of Faiz combat. It registers particle renderers for the slash, stab and phi particle
 * types, and it watches the left mouse button on each client tick to report empty swings. A
 * FaizEmptySlashPacket is sent only on the press edge, with no screen open, the crosshair not on
 * an entity, kamenridercraft's faiz_edge or faiz_shot in the main hand, and at least five player
 * ticks since the last packet. Two static fields carry the edge and throttle state from one tick
 * to the next.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.faiz.combat.FaizCombatParticles;
import com.example.generichenshin.network.FaizEmptySlashPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class FaizCombatClient {
    private FaizCombatClient() {}

    /**
     * 注册客户端用的 Faiz 战斗粒子渲染器。
     */
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // The six slash and stab variants share the FaizSlashParticle provider, and only the phi
        // particle uses its own provider.
        event.registerSpriteSet(FaizCombatParticles.FAIZ_SLASH_BOT.get(), FaizSlashParticle.Provider::new);
        event.registerSpriteSet(FaizCombatParticles.FAIZ_SLASH_TOP.get(), FaizSlashParticle.Provider::new);
        event.registerSpriteSet(FaizCombatParticles.FAIZ_STAB_BOT.get(), FaizSlashParticle.Provider::new);
        event.registerSpriteSet(FaizCombatParticles.FAIZ_STAB_TOP.get(), FaizSlashParticle.Provider::new);
        event.registerSpriteSet(FaizCombatParticles.FAIZ_SLASH180_BOT.get(), FaizSlashParticle.Provider::new);
        event.registerSpriteSet(FaizCombatParticles.FAIZ_SLASH180_TOP.get(), FaizSlashParticle.Provider::new);
        event.registerSpriteSet(FaizCombatParticles.FAIZ_PHI.get(), FaizPhiParticle.Provider::new);
    }

    // 空斩识别：客户端在准星没有选中实体时的左键按下那一刻，向服务端发包。
    private static int lastEmptySlashTick = Integer.MIN_VALUE;
    private static boolean lastLeftPressed = false;

    /**
     * 客户端 tick：
     * - 检测“左键刚按下”
     * - 当前准星没有选中实体
     * - 主手持有 faiz_edge / faiz_shot
     * 满足后向服务端发送空斩包。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            Minecraft mc = Minecraft.getInstance();

            if (mc.screen != null) {
                // Clearing the flag while a screen is open means a button still held after the
                // screen closes counts as a new press.
                lastLeftPressed = false;
                return;
            }

            if (mc.level == null || !((Object) mc.player instanceof LocalPlayer player)) {
                lastLeftPressed = false;
                return;
            }

            // A missing window or a zero handle is treated as having no input to read.
            long windowHandle = mc.getWindow() == null ? 0L : mc.getWindow().getWindow();
            if (windowHandle == 0L) {
                lastLeftPressed = false;
                return;
            }

            boolean leftPressed = GLFW.glfwGetMouseButton(windowHandle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            if (!leftPressed) {
                lastLeftPressed = false;
                return;
            }

            // 只在边沿触发，避免按住左键重复发包。
            if (lastLeftPressed) return;
            lastLeftPressed = true;

            HitResult hit = mc.hitResult;
            HitResult.Type hitType = hit == null ? HitResult.Type.MISS : hit.getType();
            // Block hits and misses both count as empty swings, and only an entity hit stops here.
            if (hitType == HitResult.Type.ENTITY) {
                // 命中实体时不发空斩包。
                return;
            }

            int now = player.tickCount;
            // At most one packet per 5 player ticks. A new player entity (respawn, relog) counts
            // from 0 again and is not held back.
            if (now >= lastEmptySlashTick && (long) now - lastEmptySlashTick < 5) return;

            ItemStack main = player.getMainHandItem();
            if (main.isEmpty()) return;
            var item = main.getItem();
            if (item != krcItem("faiz_edge") && item != krcItem("faiz_shot")) return;

            // The timestamp is set only when a packet is actually sent, so presses rejected for
            // the wrong item do not restart the five-tick window.
            lastEmptySlashTick = now;
            PacketDistributor.sendToServer(new FaizEmptySlashPacket());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up a kamenridercraft item by path on each call, and compares identity against the held
     * item.
     */
    private static Item krcItem(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
    }

    /**
     * 供客户端初始化时注册事件使用。
     */
    public static void registerEvents() {
        // Registers onClientTick on the game event bus.
        NeoForge.EVENT_BUS.addListener(FaizCombatClient::onClientTick);
    }
}
