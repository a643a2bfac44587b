package com.example.generichenshin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.example.generichenshin.client.PlayerAnimationClient;
import com.example.generichenshin.compat.KrcCompat;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;

/**
 * One stand-in game per test JVM, started as the launcher starts it (with the optional krcsm, timeclock and
 * mobchampions mods named as loaded); each test gets a fresh player in an emptied world.
 */
public abstract class GameTest {
    protected static final Game game = start();
    protected ServerPlayer player;

    private static Game start() {
        try {
            return Game.start(Files.createTempDirectory("gh-game"), List.of("krcsm", "timeclock", "mobchampions"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    protected void freshPlayer() {
        player = game.newPlayer();
        for (Entity e : player.serverLevel().getAllEntities()) if (e != player) e.discard();
        game.drainMessages();
    }

    /** Runs the actions as typed into the launcher; returns everything the player was shown. */
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(game.run(line));
        player = game.player;
        return out;
    }

    /** Wears the belt, presses henshin and waits out the sequence. */
    protected void henshin(String belt) { run("wear kamenridercraft:" + belt, "press henshin", "tick 100"); }

    /** Switches the worn belt to the form: right-clicks the form item, then the next-form key. */
    protected void form(String form) { run("hold kamenridercraft:" + form, "use", "tick 5", "press next_form", "tick 40"); }

    /** A zombie this far ahead with this much health. */
    protected LivingEntity mob(double distance, float health) {
        LivingEntity e = (LivingEntity) game.spawn("minecraft:zombie", distance);
        e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        e.setHealth(health);
        return e;
    }

    protected double meter() { return KrcCompat.getAbilityMeter(player); }

    /** The animation playing on the client player's animation layer. */
    protected static String anim() {
        return String.valueOf(((PlayerAnimationController) PlayerAnimationAccess.getPlayerAnimationLayer(Minecraft.getInstance().player,
                PlayerAnimationClient.KUUGA_LAYER_ID)).getCurrentAnimationId());
    }

    protected static Item item(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)); }

    protected ItemStack slot(EquipmentSlot slot) { return player.getItemBySlot(slot); }

    /** The config folder of the running game. */
    protected static Path configDir() { return net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get(); }
}
