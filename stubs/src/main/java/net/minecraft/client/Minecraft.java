// Stand-in for Minecraft: the client of this one-JVM game. It joins the stand-in server as one of its players,
// mirrors that player each tick into its LocalPlayer, turns key, mouse and scroll input into the game's actions
// (movement, attack, use) and events, and draws the HUD into a recording GuiGraphics. No window, no sound.
package net.minecraft.client;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private final Window window = new Window();
    private final ResourceManager resourceManager = new ResourceManager();
    private ClientPacketListener connection;
    private Entity cameraEntity;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public ClientPacketListener getConnection() { return connection; }
    public Window getWindow() { return window; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public Entity getCameraEntity() { return cameraEntity; }
    public DeltaTracker getTimer() { return DeltaTracker.ONE; }
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    /**
     * Joins the server as its player: a client level over the player's level, a LocalPlayer with the player's UUID,
     * name and entity id, the player's connection delivering to this client, and payloads sent to the server as it.
     */
    public void joinServer(ServerPlayer serverPlayer) {
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(level, serverPlayer);
        cameraEntity = player;
        gameMode = new MultiPlayerGameMode();
        connection = new ClientPacketListener(this);
        serverPlayer.connection.setClient(connection::handle);
        particleEngine.setLevel(level);
        NetworkRegistry.setServerPlayerOfClient(() -> player == null ? null : player.getServerPlayer());
    }

    /** After a respawn the server has a new player entity for this client: a new LocalPlayer mirrors it. */
    private void followRespawn() {
        ServerPlayer current = player.getServerPlayer().server.getPlayerList().getPlayer(player.getUUID());
        if (current == null || current == player.getServerPlayer()) return;
        player = new LocalPlayer(level, current);
        cameraEntity = player;
    }

    public void setScreen(Screen newScreen) {
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * One client tick: ClientTickEvent.Pre; the player mirrors its server player; the crosshair target; queued
     * attack and use clicks; movement input pushed onto the server player; the client PlayerTickEvents; particles;
     * ClientTickEvent.Post.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        gui.tick();
        if (screen != null) screen.tick();
        if (player != null) {
            followRespawn();
            player.mirror();
            hitResult = pick();
            if (screen == null) {
                while (options.keyAttack.consumeClick()) startAttack();
                while (options.keyUse.consumeClick()) startUseItem();
            }
            applyMovementInput();
            player.tick();
        }
        particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Movement as the input gives it (nothing when it is locked to zero), onto the server player's velocity. */
    private void applyMovementInput() {
        Input input = player.input;
        input.tick(player.isShiftKeyDown(), 0.3F);
        ServerPlayer sp = player.getServerPlayer();
        sp.setShiftKeyDown(input.shiftKeyDown);
        double strafe = input.leftImpulse, forward = input.forwardImpulse, len = Math.sqrt(strafe * strafe + forward * forward);
        if (len > 0) {
            double speed = (sp.onGround() ? sp.getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.02) / Math.max(1.0, len);
            double yaw = Math.toRadians(sp.getYRot()), sin = Math.sin(yaw), cos = Math.cos(yaw);
            sp.addDeltaMovement(new Vec3((strafe * cos - forward * sin) * speed, 0, (forward * cos + strafe * sin) * speed));
        }
        if (input.jumping && sp.onGround()) {
            Vec3 v = sp.getDeltaMovement();
            sp.setDeltaMovement(v.x, 0.42, v.z);
        }
    }

    /** The nearest living entity within 3 blocks the look meets, else the floor within 5 blocks, else a miss. */
    private HitResult pick() {
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        Entity best = null;
        double bestT = 3.0;
        for (Entity e : level.getAllEntities()) {
            if (e == player || !(e instanceof LivingEntity) || !e.isAlive() || !e.isPickable()) continue;
            double t = rayEnters(e.getBoundingBox(), eye, look);
            if (t >= 0 && t <= bestT) {
                best = e;
                bestT = t;
            }
        }
        if (best != null) return new EntityHitResult(best);
        if (look.y < 0) {
            double t = (eye.y - Level.FLOOR_Y) / -look.y;
            Vec3 at = eye.add(look.scale(t));
            if (t <= 5.0) return new BlockHitResult(at, Direction.UP, BlockPos.containing(at.x, Level.FLOOR_Y - 1, at.z), false);
        }
        Vec3 end = eye.add(look.scale(5.0));
        return BlockHitResult.miss(end, look.y < 0 ? Direction.UP : Direction.DOWN, BlockPos.containing(end.x, end.y, end.z));
    }

    /** How far along the ray it enters the box (0 when it starts inside), or -1 when it misses. */
    private static double rayEnters(AABB box, Vec3 from, Vec3 dir) {
        double[] o = {from.x, from.y, from.z}, d = {dir.x, dir.y, dir.z};
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        double near = 0, far = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-9) {
                if (o[i] < min[i] || o[i] > max[i]) return -1;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1;
        }
        return near;
    }

    /** The attack click: hits the entity under the crosshair on the server, or posts LeftClickBlock / LeftClickEmpty. */
    public void startAttack() {
        if (player == null) return;
        if (hitResult instanceof EntityHitResult ehr) {
            gameMode.attack(player, ehr.getEntity());
        } else if (hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, bhr.getBlockPos(), bhr.getDirection(),
                    PlayerInteractEvent.LeftClickBlock.Action.START));
        } else {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(player));
        }
        player.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * The use click, main hand first: the entity or block under the crosshair, then the held item; an empty hand
     * aimed at nothing posts RightClickEmpty. The first action that takes the click ends it.
     */
    public void startUseItem() {
        if (player == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult instanceof EntityHitResult ehr) {
                if (gameMode.interact(player, ehr.getEntity(), hand).consumesAction()) return;
            } else if (hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
                if (gameMode.useItemOn(player, hand, bhr).consumesAction()) return;
            }
            if (stack.isEmpty()) {
                if (hitResult == null || hitResult.getType() == HitResult.Type.MISS) NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(player, hand));
            } else if (gameMode.useItem(player, hand).consumesAction()) {
                return;
            }
        }
    }

    /** A wheel turn (positive = up): to the open screen, else InputEvent.MouseScrollingEvent, else the hotbar slot. */
    public void scroll(double delta) {
        if (screen != null) {
            screen.mouseScrolled(0, 0, 0, delta);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, delta)).isCanceled() || player == null || delta == 0) return;
        ServerPlayer sp = player.getServerPlayer();
        sp.getInventory().selected = Math.floorMod(sp.getInventory().selected - (int) Math.signum(delta), 9);
        player.getInventory().selected = sp.getInventory().selected;
    }

    /** A key goes down or up: its raw state and every mapping on it; with a screen open, a press goes to the screen. */
    public void setKey(int key, boolean down) {
        GLFW.setKey(key, down);
        if (down && screen != null) {
            screen.keyPressed(key, 0, 0);
            return;
        }
        press(InputConstants.Type.KEYSYM, key, down);
    }

    /** A mouse button goes down or up: its raw state and every mapping on it (attack, use). */
    public void setMouseButton(int button, boolean down) {
        GLFW.setMouseButton(button, down);
        if (down && screen != null) return;
        press(InputConstants.Type.MOUSE, button, down);
    }

    private void press(InputConstants.Type type, int code, boolean down) {
        for (KeyMapping m : options.keyMappings) {
            if (!m.matches(type, code)) continue;
            if (down) m.click();
            m.setDown(down);
        }
    }

    /** Draws one frame, the level and then the HUD (and the open screen), and returns the recorded GUI draw calls. */
    public List<String> renderGui() {
        gameRenderer.renderLevel(getTimer().getGameTimeDeltaPartialTick(false), new net.minecraft.client.renderer.MultiBufferSource.Recording());
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (player != null) gui.render(graphics, getTimer());
        if (screen != null) screen.render(graphics, 0, 0, getTimer().getGameTimeDeltaPartialTick(false));
        return graphics.getRecorded();
    }
}
