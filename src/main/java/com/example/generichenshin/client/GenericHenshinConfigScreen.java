/*
 * A two-button screen: one button flips the remove-form-lock setting and relabels itself from the
 * new value, and the other returns to the screen that opened it. The screen keeps no copy of the
 * setting, so each click and each label read goes through HenshinConfig.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Config screen opened from the mod list. It edits the settings HenshinConfig has setters for; each
 * setter saves settings.json at once.
 */
public final class GenericHenshinConfigScreen extends Screen {
    private final Screen parent;

    private GenericHenshinConfigScreen(Screen parent) {
        super(Component.translatable("screen.generic_henshin.config"));
        this.parent = parent;
    }

    public static Screen create(Screen parent) {
        return new GenericHenshinConfigScreen(parent);
    }

    @Override
    protected void init() {
        int x = this.width / 2 - 100;
        addRenderableWidget(Button.builder(removeFormLockLabel(), b -> {
            // The flip starts from the value HenshinConfig holds now, not from what the screen
            // last showed.
            HenshinConfig.setRemoveFormLockEnabled(!HenshinConfig.isRemoveFormLockEnabled());
            // The label is rebuilt after the set, so it shows the new state.
            b.setMessage(removeFormLockLabel());
        }).bounds(x, this.height / 2 - 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(x, this.height / 2 + 4, 200, 20).build());
    }

    private static Component removeFormLockLabel() {
        // The on/off word is passed as a translatable argument into the label's format string.
        return Component.translatable("screen.generic_henshin.config.remove_form_lock",
                Component.translatable(HenshinConfig.isRemoveFormLockEnabled() ? "options.on" : "options.off"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent screen instead of leaving no screen open.
        Minecraft.getInstance().setScreen(parent);
    }
}
