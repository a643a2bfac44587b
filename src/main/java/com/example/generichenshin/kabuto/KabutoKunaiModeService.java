/*
 * Swaps a crouching player's held kunai between its two modes on a server-side right click, and
 * cancels the item's normal use. install registers the static handler on the NeoForge event bus.
 * Each event looks up the four kunai items in the registry and picks the partner of the held item.
 * It then rebuilds the stack by saving it, rewriting its item id and parsing it back, so the
 * stack's components carry over.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Shift+右键 切换 Kabuto / Zect 苦无的两种形态。
 * 通过 item NBT 的 {@code id} 字段替换手中物品，再用 ItemStack.parse 重新解析。
 */
public final class KabutoKunaiModeService {
    private KabutoKunaiModeService() {
    }

    private static volatile boolean installed = false;

    public static void install() {
        // The flag makes later calls return early, so the handler is registered at most once.
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.register(KabutoKunaiModeService.class);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        try {
            if (event.getLevel().isClientSide()) return;
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            if (!player.isCrouching()) return;

            ItemStack hand = player.getItemInHand(event.getHand());
            if (hand.isEmpty()) return;

            Item kunai = krcItem("kabuto_kunai");
            Item kunaiKunai = krcItem("kabuto_kunai_kunai");
            Item zectKunai = krcItem("zect_kunai");
            Item zectKunaiKunai = krcItem("zect_kunai_kunai");
            // Only the Kabuto pair is required here; if a Zect item is null, the comparisons below
            // simply never select a Zect swap, because the held stack is not empty.
            if (kunai == null || kunaiKunai == null) return;

            Item item = hand.getItem();
            Item swapTo = null;
            // Each item maps to its partner, so two crouch-clicks bring back the original item.
            if (item == kunai) swapTo = kunaiKunai;
            else if (item == kunaiKunai) swapTo = kunai;
            else if (item == zectKunai) swapTo = zectKunaiKunai;
            else if (item == zectKunaiKunai) swapTo = zectKunai;

            if (swapTo == null) return;

            // 复制 NBT，把 id 替换为目标 item，然后用 ItemStack.parse 重新解析，
            // 保留 component 数据 (CUSTOM_DATA / DAMAGE etc)。
            ItemStack replaced = hand;
            // Example: a held kabuto_kunai saved as id, count and components gets its id set to
            // kabuto_kunai_kunai, so the parsed stack keeps the same count and components. If
            // parsing yields nothing or throws, replaced stays the original stack.
            try {
                CompoundTag tag = (CompoundTag) hand.save(
                        player.registryAccess());
                tag.putString("id", BuiltInRegistries.ITEM
                        .getKey(swapTo).toString());
                java.util.Optional<ItemStack> parsed = ItemStack.parse(player.registryAccess(), tag);
                replaced = parsed.orElse(hand);
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("KunaiMode nbt-swap failed: {}", t.toString());
            }
            player.setItemInHand(event.getHand(), replaced);
            // Cancelling stops the item's own right-click behaviour for this click.
            event.setCanceled(true);
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("KunaiMode: {} switched {} -> {}",
                        player.getName().getString(),
                        BuiltInRegistries.ITEM.getKey(item),
                        BuiltInRegistries.ITEM.getKey(replaced.getItem()));
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KunaiMode failed: {}", t.toString());
        }
    }

    private static Item krcItem(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
    }
}
