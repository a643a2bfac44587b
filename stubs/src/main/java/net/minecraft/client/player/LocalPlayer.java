// Stand-in for Minecraft: this client's own player. It does not move by itself: each client tick it mirrors the
// server's player (position, rotation, motion, health, inventory, effects, persistent data and data attachments,
// with the same UUID, name and entity id); its tick only posts the client-side PlayerTickEvents.
package net.minecraft.client.player;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemCooldowns;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer source;
    public Input input;

    public LocalPlayer(ClientLevel level, ServerPlayer source) {
        super(level, source.getScoreboardName(), source.getUUID());
        this.source = source;
        setId(source.getId());
        input = new KeyboardInput(Minecraft.getInstance().options);
        mirror();
    }

    /** The server player this one mirrors. */
    public ServerPlayer getServerPlayer() { return source; }

    @Override public boolean isCreative() { return source.isCreative(); }
    @Override public boolean isSpectator() { return source.isSpectator(); }
    /** Item cooldowns are the server player's, as the server reports them. */
    @Override public ItemCooldowns getCooldowns() { return source.getCooldowns(); }

    /** Shown on this client's HUD, on the action bar or in chat. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) Minecraft.getInstance().gui.setOverlayMessage(message, false);
        else Minecraft.getInstance().gui.addChatMessage(message);
    }

    /** Only the client-side tick events: the position comes from the server player. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** Copies the server player's state into this one. */
    public void mirror() {
        ServerPlayer s = source;
        setPos(s.getX(), s.getY(), s.getZ());
        xo = s.xo; yo = s.yo; zo = s.zo;
        xOld = s.xOld; yOld = s.yOld; zOld = s.zOld;
        setYRot(s.getYRot()); setXRot(s.getXRot());
        yRotO = s.yRotO; xRotO = s.xRotO;
        yBodyRot = s.yBodyRot; yHeadRot = s.yHeadRot;
        setDeltaMovement(s.getDeltaMovement());
        setOnGround(s.onGround());
        setFallFlying(s.isFallFlying());
        setShiftKeyDown(s.isShiftKeyDown());
        setSprinting(s.isSprinting());
        fallDistance = s.fallDistance;
        tickCount = s.tickCount;
        hurtTime = s.hurtTime;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(s.getMaxHealth());
        setHealth(s.getHealth());
        setAbsorptionAmount(s.getAbsorptionAmount());
        Inventory from = s.getInventory(), to = getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i).copy());
        to.selected = from.selected;
        getActiveEffectsMap().clear();
        for (MobEffectInstance e : s.getActiveEffects()) getActiveEffectsMap().put(e.getEffect(), new MobEffectInstance(e));
        CompoundTag mine = getPersistentData(), theirs = s.getPersistentData();
        mine.getAllKeys().retainAll(theirs.getAllKeys());
        for (String k : theirs.getAllKeys()) mine.put(k, theirs.get(k).copy());
        Map<AttachmentType<?>, Object> attachments = attachmentMap();
        attachments.clear();
        attachments.putAll(s.attachmentMap());
        getTags().clear();
        getTags().addAll(s.getTags());
    }
}
