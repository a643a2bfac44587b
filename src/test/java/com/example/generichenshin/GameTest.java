package com.example.generichenshin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;

/**
 * One stand-in game per test JVM, started as the launcher starts it (with the optional krcsm and timeclock mods
 * named as loaded); each test gets a fresh player in an emptied world.
 */
public abstract class GameTest {
    protected static final Game game = start();
    protected ServerPlayer player;

    private static Game start() {
        try {
            return Game.start(Files.createTempDirectory("gh-game"), List.of("krcsm", "timeclock"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void freshPlayer() {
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

    protected static Item item(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)); }

    protected ItemStack slot(EquipmentSlot slot) { return player.getItemBySlot(slot); }

    /** The config folder of the running game. */
    protected static Path configDir() { return net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get(); }
}
