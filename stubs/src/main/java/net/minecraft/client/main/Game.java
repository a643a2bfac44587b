// Stand-in for the game itself (the host's part): loads the mods, starts the server with one player, joins this
// JVM's client to it, ticks both, and carries out the user's typed actions. One game per JVM.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonParser;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.StandInModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.lwjgl.glfw.GLFW;

public final class Game {
    private static Game instance;
    public final MinecraftServer server;
    public final Minecraft client = Minecraft.getInstance();
    public ServerPlayer player;
    private final List<String> messages = new ArrayList<>();
    private int players;

    private Game(Path gameDir) {
        server = new MinecraftServer(gameDir.resolve("saves").resolve("world"));
        server.start();
        newPlayer();
    }

    /** Starts the game once: the game folder, the mods (optional ones named as loaded), the server, a player. */
    public static synchronized Game start(Path gameDir, Collection<String> optionalMods) {
        if (instance != null) return instance;
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        StandInModLoader.loadMods(optionalMods);
        Minecraft mc = Minecraft.getInstance();
        StandInModLoader.postModBusEvent(new RegisterKeyMappingsEvent(mc.options));
        StandInModLoader.postModBusEvent(new FMLClientSetupEvent());
        StandInModLoader.postModBusEvent(new EntityRenderersEvent.RegisterRenderers());
        StandInModLoader.postModBusEvent(new RegisterParticleProvidersEvent(mc.particleEngine));
        StandInModLoader.postModBusEvent(new RegisterGuiLayersEvent(mc.gui.layers));
        StandInModLoader.postModBusEvent(new RegisterClientExtensionsEvent());
        instance = new Game(gameDir);
        return instance;
    }

    /** Logs the current player out and a new one in (Dev, then Dev2, Dev3, ...), and joins the client to it. */
    public ServerPlayer newPlayer() {
        players++;
        return login(players == 1 ? "Dev" : "Dev" + players);
    }

    /**
     * Logs the current player out and the named one in, with the UUID that offline mode gives that name and its saved
     * form, if it has one; joins the client to it.
     */
    private ServerPlayer login(String name) {
        if (player != null) server.getPlayerList().remove(player);
        player = new ServerPlayer(server, server.overworld(), name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        client.joinServer(player);
        server.getPlayerList().placeNewPlayer(player);
        tick(1);
        return player;
    }

    /** Runs n game ticks (server, then client) and collects the messages the player is shown. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            client.tick();
            messages.addAll(client.gui.drainNewMessages());
            player = server.getPlayerList().getPlayer(player.getUUID()) != null ? server.getPlayerList().getPlayer(player.getUUID()) : player;
        }
    }

    /** The messages shown since the last call. */
    public List<String> drainMessages() {
        List<String> out = new ArrayList<>(messages);
        messages.clear();
        return out;
    }

    /** Carries out one typed action and returns what the player would see of it. */
    public List<String> run(String line) {
        String[] w = line.trim().split("\\s+");
        List<String> out = new ArrayList<>();
        switch (w[0]) {
            case "" -> { }
            case "give" -> { player.getInventory().add(stack(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1)); tick(1); }
            case "wear" -> { player.setItemSlot(w.length > 2 ? EquipmentSlot.valueOf(w[2].toUpperCase(Locale.ROOT)) : EquipmentSlot.FEET, stack(w[1], 1)); tick(1); }
            case "hold" -> { player.setItemSlot(w.length > 2 ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND, w[1].equals("nothing") ? ItemStack.EMPTY : stack(w[1], 1)); tick(1); }
            case "press" -> { key(w[1], true); tick(1); key(w[1], false); }
            case "keydown" -> key(w[1], true);
            case "keyup" -> key(w[1], false);
            case "scroll" -> client.scroll(Double.parseDouble(w[1]));
            case "left", "right" -> {
                int button = w[0].equals("left") ? GLFW.GLFW_MOUSE_BUTTON_LEFT : GLFW.GLFW_MOUSE_BUTTON_RIGHT;
                client.setMouseButton(button, true);
                tick(1);
                client.setMouseButton(button, false);
            }
            case "use" -> { client.startUseItem(); tick(1); }
            case "look" -> { player.setYRot(Float.parseFloat(w[1])); player.setXRot(w.length > 2 ? Float.parseFloat(w[2]) : 0); tick(1); }
            case "spawn" -> out.add("spawned " + spawn(w[1], w.length > 2 ? Double.parseDouble(w[2]) : 2.0));
            case "hurt" -> {
                Entity mob = spawn(w.length > 2 ? w[2] : "minecraft:zombie", 1.0);
                player.hurt(player.damageSources().mobAttack((LivingEntity) mob), Float.parseFloat(w[1]));
                mob.discard();
                tick(1);
            }
            case "effect" -> {
                var effect = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(w[1])).orElseThrow(() -> new IllegalArgumentException("no such effect: " + w[1]));
                player.addEffect(new MobEffectInstance(effect, 20 * (w.length > 2 ? Integer.parseInt(w[2]) : 30), w.length > 3 ? Integer.parseInt(w[3]) : 0));
                tick(1);
            }
            case "mode" -> { player.setGameMode(GameType.valueOf(w[1].toUpperCase(Locale.ROOT))); tick(1); }
            case "respawn" -> { server.getPlayerList().respawn(player, false); tick(1); }
            case "relog" -> login(player.getScoreboardName());
            case "loot" -> out.add(loot(w[1], line.substring(line.indexOf(w[1]) + w[1].length()).trim()));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "status" -> out.addAll(status());
            case "hud" -> out.addAll(client.renderGui());
            case "config" -> client.setScreen(ModLoadingContext.get().getExtensionPoint(IConfigScreenFactory.class).createScreen(new ModContainer("generic_henshin"), client.screen));
            case "button" -> out.add(button(line.substring(line.indexOf(' ') + 1)));
            default -> {
                if (!w[0].startsWith("/")) {
                    out.add("unknown action: " + w[0]);
                    return out;
                }
                client.getConnection().sendCommand(line.trim().substring(1));
                tick(1);
            }
        }
        out.addAll(drainMessages());
        return out;
    }

    private static ItemStack stack(String id, int count) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("no such item: " + id);
        return new ItemStack(BuiltInRegistries.ITEM.get(rl), count);
    }

    /** A key mapping by its name or the last part of it, or a raw key (ctrl, shift, a letter, space, tab, esc). */
    private void key(String name, boolean down) {
        for (KeyMapping m : KeyMapping.all()) {
            if (m.getName().equals(name) || m.getName().endsWith("." + name)) {
                if (down) m.click();
                m.setDown(down);
                return;
            }
        }
        int code = switch (name.toLowerCase(Locale.ROOT)) {
            case "ctrl" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "esc" -> GLFW.GLFW_KEY_ESCAPE;
            default -> {
                if (name.length() != 1 || !Character.isLetter(name.charAt(0))) throw new IllegalArgumentException("no such key: " + name);
                yield Character.toUpperCase(name.charAt(0));
            }
        };
        client.setKey(code, down);
    }

    /** Spawns an entity of the type the given distance in front of the player, facing it. */
    public Entity spawn(String id, double distance) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) throw new IllegalArgumentException("no such entity: " + id);
        Entity e = BuiltInRegistries.ENTITY_TYPE.get(rl).create(player.serverLevel());
        Vec3 look = player.getLookAngle();
        Vec3 at = player.position().add(new Vec3(look.x, 0, look.z).normalize().scale(distance));
        e.moveTo(at.x, player.getY(), at.z, player.getYRot() + 180, 0);
        player.serverLevel().addFreshEntity(e);
        return e;
    }

    /** Rolls one loot function, given by its type id and its JSON, at the player's feet, as a loot table would. */
    private String loot(String id, String json) {
        var type = BuiltInRegistries.LOOT_FUNCTION_TYPE.get(ResourceLocation.parse(id));
        if (type == null) return "no such loot function: " + id;
        var function = type.codec().decode(JsonParser.parseString(json).getAsJsonObject()).getOrThrow();
        function.apply(ItemStack.EMPTY, new LootContext(player.serverLevel()).withParameter(LootContextParams.ORIGIN, player.position()));
        tick(1);
        return "rolled " + id;
    }

    private String button(String label) {
        if (client.screen == null) return "no screen is open";
        for (var child : client.screen.children()) {
            if (child instanceof Button b && b.getMessage().getString().equals(label)) {
                b.onPress();
                return "pressed " + label;
            }
        }
        return "no button " + label;
    }

    /**
     * What the player has: health, effects, meter, equipment, inventory, kick mode, screen and what is near (a mob's
     * helmet, the animations a GeckoLib entity played at its last frame).
     */
    public List<String> status() {
        List<String> out = new ArrayList<>();
        ServerPlayer p = player;
        out.add(String.format(Locale.ROOT, "health %.1f/%.1f%s  at %s%s  mode %s", p.getHealth(), p.getMaxHealth(),
                p.getAbsorptionAmount() > 0 ? String.format(Locale.ROOT, " (+%.1f)", p.getAbsorptionAmount()) : "", p.position(),
                p.onGround() ? " on ground" : "", p.gameMode.getGameModeForPlayer().getName()));
        for (Map.Entry<Holder<MobEffect>, MobEffectInstance> e : p.getActiveEffectsMap().entrySet()) {
            out.add("effect " + BuiltInRegistries.MOB_EFFECT.getKey(e.getKey().value()) + " x" + (e.getValue().getAmplifier() + 1) + " " + e.getValue().getDuration() + "t");
        }
        var meter = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "ability_meter"));
        if (meter.isPresent()) {
            AttributeInstance inst = p.getAttribute(meter.get());
            if (inst != null) out.add(String.format(Locale.ROOT, "ability meter %.0f", inst.getValue()));
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = p.getItemBySlot(slot);
            if (!s.isEmpty()) out.add(slot.getName() + ": " + s + (s.isDamageableItem() ? " (" + s.getDamageValue() + "/" + s.getMaxDamage() + " damage)" : ""));
        }
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty() && i != p.getInventory().selected) out.add("slot " + i + ": " + s);
        }
        out.add("kick mode " + (kickModeShown() ? "on" : "off") + (client.screen != null ? "  screen " + client.screen.getTitle().getString() : ""));
        for (Entity e : p.serverLevel().getEntities(p, p.getBoundingBox().inflate(16))) {
            out.add("near: " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " #" + e.getId()
                    + (e instanceof LivingEntity le ? String.format(Locale.ROOT, " health %.1f/%.1f", le.getHealth(), le.getMaxHealth()) : "")
                    + (e instanceof Mob m && m.getTarget() != null ? " targeting #" + m.getTarget().getId() : "")
                    + (e instanceof Mob m && m.getItemBySlot(EquipmentSlot.HEAD).getCount() > 0 ? " head: " + m.getItemBySlot(EquipmentSlot.HEAD) : "")
                    + (e instanceof software.bernie.geckolib.animatable.GeoAnimatable g ? " animations " + g.getAnimatableInstanceCache().getManager().getAnimationControllers()
                            .values().stream().map(c -> c.getName() + "=" + c.getCurrentRawAnimation()).toList() : ""));
        }
        return out;
    }

    /** The kick mode the mod's HUD shows: the mod keeps it on its client side, read here as the HUD reads it. */
    private static boolean kickModeShown() {
        try {
            return (boolean) Class.forName("com.example.generichenshin.client.ClientGameEvents").getMethod("isKickModeLocal").invoke(null);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** The item with this id, for callers that name items. */
    public static Item item(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)); }

    /** The game, once started. */
    public static Game get() { return instance; }
}
