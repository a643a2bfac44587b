/*
 * Turns client input into requests for the server in a Minecraft mod. Each client tick polls
 * keybindings and raw Shift/Ctrl/Z state and sends action, form-switch and form-delete packets.
 * Mouse scrolling moves a shared preview index while switch or delete mode is held. Right-clicking
 * certain summon cards sends a summon request. The static mode flags, the preview list and the
 * index are written by the tick and scroll handlers and read through getters, while
 * setPreviewFormIds replaces the list. KRC keybindings are looked up lazily by reflection so their
 * pending clicks can be drained.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.knight.KnightCardSummonService;
import com.example.generichenshin.network.ActionRequestPacket;
import com.example.generichenshin.network.FormDeleteRequestPacket;
import com.example.generichenshin.network.FormSwitchRequestPacket;
import com.example.generichenshin.ryuga.RyugaCardSummonService;
import com.example.generichenshin.ryuki.RyukiCardSummonService;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side game events: key processing, mouse scroll, card summons.
 */
public final class ClientGameEvents {
    private ClientGameEvents() {
    }

    /**
     * Client copy of kick mode. The tick handler flips it itself when it sends the "kickmode"
     * packet, with no server reply involved, and setKickModeLocal lets other code overwrite it.
     */
    private static boolean kickModeLocal = false;

    public static boolean isKickModeLocal() {
        return kickModeLocal;
    }

    public static void setKickModeLocal(boolean value) {
        kickModeLocal = value;
    }

    // 本地攻击冷却（取自 KRC 能力冷却）
    public static int punchCooldown = 0;
    /**
     * Both cooldowns are overwritten on each tick that gets past the early returns, and both take
     * the same KRC ability cooldown.
     */
    public static int kickCooldown = 0;

    // KRC mod keybindings, looked up by reflection
    private static net.minecraft.client.KeyMapping krcAbilityKeyOne;
    /**
     * Null until the first consume call looks them up. If reflection fails they stay null, and the
     * lookup is retried on every later consume call.
     */
    private static net.minecraft.client.KeyMapping krcAbilityKeyTwo;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // An open screen ends the handler here, so no keys are processed and the cooldowns are not
        // refreshed while a menu is showing.
        if (mc.screen != null) return;

        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return;

        if (mc.player == null) return;
        // Uses isDown rather than consumeClick, so a boost packet is sent on every tick that the
        // key is held while gliding.
        if (ClientModEvents.ELYTRA_BOOST.isDown() && mc.player.isFallFlying()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("elytra_boost"));
        }
        boolean punchDown = false;
        boolean kickDown = false;
        boolean sneakDown = false;
        boolean ctrlDown = false;

        var window = mc.getWindow();
        long handle = window.getWindow();
        // Polls the GLFW window directly for both physical Shift and Ctrl keys, so keybinding
        // remaps do not affect these modifiers.
        sneakDown = InputConstants.isKeyDown(handle, InputConstants.KEY_LSHIFT)
            || InputConstants.isKeyDown(handle, InputConstants.KEY_RSHIFT);
        ctrlDown = InputConstants.isKeyDown(handle, InputConstants.KEY_LCONTROL)
            || InputConstants.isKeyDown(handle, InputConstants.KEY_RCONTROL);

        if (ClientModEvents.HENSHIN.consumeClick()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("transform"));
        }
        if (ClientModEvents.SAVE_WEAPON.consumeClick()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("save"));
        }

        boolean kickModeToggled = false;
        // A toggle drains any pending punch, kick and KRC ability clicks so a press queued in the
        // same tick does not fire an attack. kickModeToggled then skips the attack block for the
        // rest of this tick.
        if (ClientModEvents.KICK_TOGGLE.consumeClick()) {
            ClientModEvents.PUNCH.consumeClick();
            ClientModEvents.KICK.consumeClick();
            consumeKrcAbilityKeyOne();
            consumeKrcAbilityKeyTwo();
            kickModeLocal = !kickModeLocal;
            PacketDistributor.sendToServer(new ActionRequestPacket("kickmode"));
            GenericHenshinMod.LOGGER.info("Kick mode toggled: kickModeLocal={}", kickModeLocal);
            kickModeToggled = true;
        }

        boolean nextWheelDown = ClientModEvents.NEXT_FORM.isDown();
        // With the hold option on, NEXT_FORM only counts while Ctrl is also down.
        boolean nextWheelHeld = HenshinConfig.isMouseWheelSwitchRequiresHold() ? (ctrlDown && nextWheelDown) : nextWheelDown;

        // Entering switch mode starts the preview at index 0 and clears both the scroll flag and
        // the lingering HUD countdown.
        if (nextWheelHeld && !switchModeActive) {
            switchModeActive = true;
            switchScrollUsed = false;
            switchPreviewIndex = 0;
            switchTransientTicks = 0;
            GenericHenshinMod.LOGGER.info("Switch mode enter, forms={}", switchPreviewFormIds.size());
        }

        // There are three outcomes on release. If the player scrolled and switch-on-release is
        // set, the previewed form is sent. If the player scrolled without that option, the packet
        // already went out during scrolling, so nothing is sent here. If the player did not
        // scroll, the form after the current one is chosen.
        if (!nextWheelHeld && switchModeActive) {
            if (switchScrollUsed && HenshinConfig.isSwitchOnKeyRelease()) {
                String selectedForm = getPreviewFormId();
                GenericHenshinMod.LOGGER.info("Switch release send form={}", selectedForm);
                if (selectedForm != null) {
                    PacketDistributor.sendToServer(new FormSwitchRequestPacket(selectedForm));
                }
                switchTransientTicks = 0;
            } else if (!switchScrollUsed) {
                // 松键且未滚动：切换到下一形态
                String targetFormId = null;
                if (!switchPreviewFormIds.isEmpty()) {
                    // For example, with the list [a, b, c] and current form c, the index becomes
                    // (2+1)%3 = 0, so a is requested.
                    switchPreviewIndex = nextSwitchPreviewIndex();
                    targetFormId = getPreviewFormId();
                }
                if (targetFormId != null) {
                    PacketDistributor.sendToServer(new FormSwitchRequestPacket(targetFormId));
                } else {
                    consumeKrcAbilityKeyTwo();
                    // With an empty preview list there is no form id to send, so the server
                    // command is used instead.
                    connection.sendCommand("generic_henshin next");
                }
                // Keeps the preview HUD visible for 40 more ticks through isSwitchPreviewVisible.
                switchTransientTicks = 40;
            }
            switchModeActive = false;
            switchScrollUsed = false;
        }

        // The countdown only runs while the next-form key is not held.
        if (!nextWheelHeld && switchTransientTicks > 0) {
            switchTransientTicks--;
        }

        // Ctrl+Z is read from the raw key, not a keybinding. Entering delete mode cancels any
        // switch mode without sending anything and resets the index, so the first form is
        // previewed. Scrolling then goes to the delete branch of onMouseScrolled.
        boolean deleteHeld = ctrlDown && InputConstants.isKeyDown(handle, InputConstants.KEY_Z);
        if (deleteHeld && !deleteModeActive) {
            deleteModeActive = true;
            switchModeActive = false;
            switchScrollUsed = false;
            switchPreviewIndex = 0;
            switchTransientTicks = 0;
            GenericHenshinMod.LOGGER.info("Form delete mode enter, forms={}", switchPreviewFormIds.size());
        }

        if (!deleteHeld && deleteModeActive) {
            // Releasing Ctrl or Z deletes whichever form is previewed at that moment.
            String deletingForm = getPreviewFormId();
            if (deletingForm != null) {
                PacketDistributor.sendToServer(new FormDeleteRequestPacket(deletingForm));
            }
            deleteModeActive = false;
        }

        // 踢击模式下处理动作键；按住 Shift/Ctrl 时不发包
        if (!kickModeToggled && kickModeLocal) {
            // Clicks are consumed even when Shift or Ctrl is held, so those presses are dropped
            // rather than saved for later.
            punchDown = ClientModEvents.PUNCH.consumeClick();
            kickDown = ClientModEvents.KICK.consumeClick();
            // 佩戴 Kuuga 腰带时同时消耗 KRC 第二能力键
            if (kickDown && isKuugaIsolated(mc.player)) {
                consumeKrcAbilityKeyTwo();
            }
            // The diagnostic is written at info level, but only when debug logging is enabled.
            if ((punchDown || kickDown) && GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.info("[KickDiag] client key: punch={} kick={} kickModeLocal={} localTickCount={} timePaused={}",
                        punchDown, kickDown, kickModeLocal, mc.player.tickCount, TimeclockCompat.isTimePaused(mc.level));
            }
            if (!sneakDown && !ctrlDown) {
                if (punchDown) {
                    PacketDistributor.sendToServer(new ActionRequestPacket("punch"));
                }
                if (kickDown) {
                    PacketDistributor.sendToServer(new ActionRequestPacket("kick"));
                }
            }
        }

        // 同步本地冷却：读取 KRC 附件，读取失败时为 0
        int coolTicks = getKrcAbilityCooldown(mc.player);
        punchCooldown = coolTicks;
        kickCooldown = coolTicks;
    }

    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        // While delete mode is active and has forms, the switch logic below is never reached.
        // Scrolling up (positive delta) moves to the previous entry.
        if (deleteModeActive && !switchPreviewFormIds.isEmpty()) {
            double delta = event.getScrollDeltaY();
            if (delta != 0) {
                // The index is not kept in range here. Readers wrap it with floorMod.
                switchPreviewIndex += delta > 0 ? -1 : 1;
                GenericHenshinMod.LOGGER.info("Form delete scroll captured, index={}", switchPreviewIndex);
                event.setCanceled(true);
            }
            return;
        }

        if (!switchModeActive) return;
        if (switchPreviewFormIds.isEmpty()) return;

        double delta = event.getScrollDeltaY();
        if (delta == 0) return;

        if (delta > 0) {
            switchPreviewIndex--;
        } else {
            switchPreviewIndex++;
        }
        switchScrollUsed = true;
        GenericHenshinMod.LOGGER.info("Switch scroll captured, index={}", switchPreviewIndex);

        // Without switch-on-release, every scroll notch sends its own switch packet.
        if (!HenshinConfig.isSwitchOnKeyRelease()) {
            String selectedForm = getPreviewFormId();
            if (selectedForm != null) {
                PacketDistributor.sendToServer(new FormSwitchRequestPacket(selectedForm));
            }
        }

        // Cancelling the event stops the scroll from also reaching vanilla handling, such as
        // hotbar selection.
        event.setCanceled(true);
    }

    private static boolean switchModeActive = false;
    private static boolean switchScrollUsed = false;
    private static int switchPreviewIndex = 0;
    private static int switchTransientTicks = 0;
    private static boolean deleteModeActive = false;
    /**
     * The list is replaced as a whole by setPreviewFormIds, never changed in place.
     * getPreviewFormIds hands out this live reference.
     */
    private static List<String> switchPreviewFormIds = new ArrayList<>();
    private static String switchCurrentFormId = null;

    public static void setPreviewFormIds(List<String> formIds, String currentFormId) {
        // A null list becomes empty, and a null or empty current id means no current form. The
        // index is reset only when it is too large. For example, index 5 with 3 forms becomes 0,
        // while -4 is left alone and later wraps to 2.
        switchPreviewFormIds = formIds == null ? new ArrayList<>() : new ArrayList<>(formIds);
        switchCurrentFormId = currentFormId == null || currentFormId.isEmpty() ? null : currentFormId;
        if (switchPreviewIndex >= switchPreviewFormIds.size()) {
            switchPreviewIndex = 0;
        }
    }

    public static boolean isSwitchPreviewVisible() {
        // The preview is visible in switch mode, during the post-release countdown, or in delete
        // mode, but only if the HUD option is on and there are forms to show.
        return (switchModeActive || switchTransientTicks > 0 || deleteModeActive)
                && HenshinConfig.isSwitchPreviewHud()
                && !switchPreviewFormIds.isEmpty();
    }

    public static boolean isDeleteActive() {
        return deleteModeActive;
    }

    public static String getPreviewFormId() {
        if (switchPreviewFormIds.isEmpty()) {
            return null;
        }
        // floorMod keeps negative indexes in range. For example, index -1 with 3 forms gives 2.
        int idx = Math.floorMod(switchPreviewIndex, switchPreviewFormIds.size());
        return switchPreviewFormIds.get(idx);
    }

    public static List<String> getPreviewFormIds() {
        return switchPreviewFormIds;
    }

    public static int getPreviewIndex() {
        if (switchPreviewFormIds.isEmpty()) {
            return 0;
        }
        return Math.floorMod(switchPreviewIndex, switchPreviewFormIds.size());
    }

    private static int nextSwitchPreviewIndex() {
        if (switchPreviewFormIds.isEmpty()) {
            return 0;
        }
        if (switchCurrentFormId != null) {
            int currentIdx = switchPreviewFormIds.indexOf(switchCurrentFormId);
            if (currentIdx >= 0) {
                return (currentIdx + 1) % switchPreviewFormIds.size();
            }
        }
        // With one form this gives 0, and with more it gives 1.
        return 1 % switchPreviewFormIds.size(); // no known current form: default to the second entry
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Only the client's own LocalPlayer triggers a packet, and other entities are ignored.
        if (!(event.getEntity() instanceof net.minecraft.client.player.LocalPlayer)) return;

        Item item = event.getItemStack().getItem();
        if (RyukiCardSummonService.isDragrederCard(item)) {
            Minecraft mc = Minecraft.getInstance();
            // An item on cooldown returns from the whole method, which also skips the later card
            // checks.
            if (mc.player != null && mc.player.getCooldowns().isOnCooldown(item)) return;
            GenericHenshinMod.LOGGER.info("RyukiCardSummon[client]: {} 右键无双龙卡 {}，发包", event.getEntity().getName().getString(), BuiltInRegistries.ITEM.getKey(item));
            PacketDistributor.sendToServer(new ActionRequestPacket("dragreder_summon"));
        }
        if (KnightCardSummonService.isDarkwingCard(item)) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.getCooldowns().isOnCooldown(item)) return;
            GenericHenshinMod.LOGGER.info("KnightCardSummon[client]: {} 右键黑暗蝠蝠降临卡 {}，发包", event.getEntity().getName().getString(), BuiltInRegistries.ITEM.getKey(item));
            PacketDistributor.sendToServer(new ActionRequestPacket("darkwing_summon"));
        }
        if (RyugaCardSummonService.isDragblackerCard(item)) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.getCooldowns().isOnCooldown(item)) return;
            GenericHenshinMod.LOGGER.info("RyugaCardSummon[client]: {} right-click dragblacker advent card, sending packet", event.getEntity().getName().getString());
            PacketDistributor.sendToServer(new ActionRequestPacket("dragblacker_summon"));
        }
    }

    // 通过反射获取 KRC 模组的能力按键
    private static void initKrcKeys() {
        try {
            // INSTANCE is read as a static field, and the two key fields are read from that
            // instance. Any Throwable, including a missing class or a failed cast, resets both
            // keys to null so neither is left half-set.
            var cls = Class.forName("com.kelco.kamenridercraft.client.KeyBindings");
            Object inst = cls.getField("INSTANCE").get(null);
            var one = cls.getField("AbilityKeyOne");
            var two = cls.getField("AbilityKeyTwo");
            krcAbilityKeyOne = (net.minecraft.client.KeyMapping) one.get(inst);
            krcAbilityKeyTwo = (net.minecraft.client.KeyMapping) two.get(inst);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("Cannot reflect KRC keybindings: {}", t.toString());
            krcAbilityKeyOne = null;
            krcAbilityKeyTwo = null;
        }
    }

    /**
     * Returns true only when a KRC click was pending and consumed. Without KRC, each call repeats
     * the reflection attempt.
     */
    private static boolean consumeKrcAbilityKeyTwo() {
        if (krcAbilityKeyTwo == null) {
            initKrcKeys();
        }
        return krcAbilityKeyTwo != null && krcAbilityKeyTwo.consumeClick();
    }

    private static boolean consumeKrcAbilityKeyOne() {
        if (krcAbilityKeyOne == null) {
            initKrcKeys();
        }
        return krcAbilityKeyOne != null && krcAbilityKeyOne.consumeClick();
    }

    /**
     * 仅当玩家脚部槽位装备的是 KRC Kuuga 变身腰带时返回 true。
     */
    private static boolean isKuugaIsolated(net.minecraft.client.player.LocalPlayer player) {
        try {
            if (player == null) {
                return false;
            }
            // Only the feet slot is checked for the belt.
            var belt = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
                return false;
            }
            String rider = KrcCompat.getRiderName(belt.getItem());
            // Matching is a case-insensitive prefix test on "kuuga". Any exception from the compat
            // lookups counts as not wearing the belt.
            return rider != null && rider.toLowerCase().startsWith("kuuga");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 读取 KRC 模组的能力冷却（ABILITY_COOLDOWN 附件）。
     * 未安装 KRC 或读取失败返回 0。
     */
    private static int getKrcAbilityCooldown(net.minecraft.client.player.LocalPlayer player) {
        // A missing player reads as no cooldown.
        if (player == null) {
            return 0;
        }
        // KrcCompat looks the attachment up once and gives 0 when KRC or the value is missing.
        return KrcCompat.getAbilityCooldown(player);
    }

}
