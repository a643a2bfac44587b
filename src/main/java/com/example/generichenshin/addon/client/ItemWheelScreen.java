/*
 * Client side of the item wheel. On a client tick, a press of the wheel key opens the screen and
 * asks the server for the entries. The server's sync replaces the shared static list and rebuilds
 * the open screen's buttons, and each button click goes back as an action packet carrying a slot.
 * The list is static, so it outlives each screen: a newly opened wheel first shows the previous
 * sync until the reply arrives. The selected slot lives on the screen instance and is what save
 * and delete send.
 */
package com.example.generichenshin.addon.client;

import com.example.generichenshin.addon.network.ItemWheelNetwork;
import com.example.generichenshin.client.ClientModEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 道具轮盘界面：列出服务端同步的条目。点击条目发送 "use"，并把它选为 "delete" 的对象；"save" 保存主手物品。
 */
public final class ItemWheelScreen extends Screen {

    /** The entries of the last sync; list index = wheel slot. */
    private static List<ItemStack> items = new ArrayList<>();
    /**
     * -1 means no entry is selected; save and delete then send slot -1.
     */
    private int selected = -1;

    private ItemWheelScreen() {
        super(Component.translatable("screen.generic_henshin.item_wheel"));
    }

    public static void handleSync(ItemWheelNetwork.SyncPacket payload, IPayloadContext ctx) {
        // enqueueWork runs the list swap and widget rebuild on the main client thread, where
        // screens and widgets are touched.
        ctx.enqueueWork(() -> {
            items = new ArrayList<>(payload.items());
            if (Minecraft.getInstance().screen instanceof ItemWheelScreen screen) screen.rebuildWidgets();
        });
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The mc.screen == null test keeps the key from opening the wheel over another screen, and
        // consumeClick takes one queued press per tick.
        if (mc.screen == null && mc.player != null && ClientModEvents.ITEM_WHEEL.consumeClick()) {
            mc.setScreen(new ItemWheelScreen());
            // The request asks the server for a fresh sync, which fills the buttons through
            // handleSync.
            send("request", -1);
        }
    }

    private static void send(String action, int slot) {
        PacketDistributor.sendToServer(new ItemWheelNetwork.ActionPacket(action, slot));
    }

    @Override
    protected void init() {
        // A sync may shrink the list, so a selection past its end is dropped and the marker, save
        // and delete stop pointing past it. For example, selected 4 with 3 items becomes -1.
        if (selected >= items.size()) selected = -1;
        int x = this.width / 2 - 100;
        for (int i = 0; i < items.size(); i++) {
            // The loop index is copied into an effectively final local, so each button's lambda
            // keeps its own slot.
            int slot = i;
            addRenderableWidget(Button.builder(items.get(i).getHoverName(), b -> {
                selected = slot;
                send("use", slot);
            }).bounds(x, 30 + i * 22, 200, 20).build());
        }
        // Entry buttons start at 30 + i*22 and are 20 high, so the last one ends at 28 + n*22 and
        // the action row starts 10 px below it. With 3 items that is y = 104.
        int y = 38 + items.size() * 22;
        addRenderableWidget(Button.builder(Component.translatable("screen.generic_henshin.item_wheel.save"),
                b -> send("save", selected)).bounds(x, y, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.generic_henshin.item_wheel.delete"), b -> {
            send("delete", selected);
            selected = -1;
        }).bounds(x + 102, y, 98, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);
        // The marker lines up with the selected button: 36 + slot*22 is 6 px below that button's
        // top, and it sits left of the buttons' x at width/2 - 100.
        if (selected >= 0) graphics.drawString(this.font, ">", this.width / 2 - 110, 36 + selected * 22, 0xFFFFFF);
    }

    /** The game keeps running while the wheel is open, so the server answers the actions at once. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
