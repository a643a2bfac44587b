package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Reads and writes the unified config file, {@code config/generic_henshin/henshin_config.json}.
 * Each owner (e.g. HenshinTimingConfig with "riders") changes only its own top-level key and saves
 * the whole object back. Also reads and deletes the legacy timing file it replaced.
 */
public final class ConfigFileIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private ConfigFileIO() {}

    private static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin");
    }

    public static Path path() {
        return dir().resolve("henshin_config.json");
    }

    public static Path legacyTimingPath() {
        return dir().resolve("henshin_timing.json");
    }

    /** Never null: a missing or unreadable file gives an empty object. */
    public static JsonObject load() {
        JsonObject root = read(path());
        return root != null ? root : new JsonObject();
    }

    /** Null when the legacy file is absent or unreadable. */
    public static JsonObject loadLegacy(Path legacy) {
        return read(legacy);
    }

    private static JsonObject read(Path f) {
        if (!Files.exists(f)) return null;
        try {
            JsonElement e = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            // A file holding anything but an object counts as unreadable.
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("Failed to read {}: {}", f, e.toString());
            return null;
        }
    }

    public static synchronized void save(JsonObject root) {
        try {
            Files.createDirectories(dir());
            Files.writeString(path(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save {}: {}", path(), e.toString());
        }
    }

    public static void deleteLegacy(Path legacy) {
        try {
            Files.deleteIfExists(legacy);
            GenericHenshinMod.LOGGER.info("Deleted legacy config {}", legacy);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to delete {}: {}", legacy, e.toString());
        }
    }
}
