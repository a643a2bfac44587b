package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-rider henshin timing. Stores animation + armor-appear + lock seconds for each rider.
 *
 * <p>Backed by {@link ConfigFileIO}. This class owns only the {@code riders} top-level object
 * and leaves other top-level keys untouched on save. Falls back to the legacy timing file
 * when the unified file has no riders.
 */
public final class HenshinTimingConfig {

    /**
     * Immutable timing record. Seconds are stored as given, and tick values are derived on each
     * call.
     */
    public static final class RiderTiming {
        private final String animationId;
        private final double armorAppearSeconds;
        private final double lockSeconds;

        RiderTiming(String animationId, double armorAppearSeconds, double lockSeconds) {
            this.animationId = animationId;
            this.armorAppearSeconds = armorAppearSeconds;
            this.lockSeconds = lockSeconds;
        }

        public String animationId() { return animationId; }
        /**
         * Converts at 20 ticks per second and rounds to the nearest tick. For example, 3.0 s gives
         * 60 ticks and 4.25 s gives 85 ticks.
         */
        public int armorAppearTick() { return (int) Math.round(armorAppearSeconds * 20.0); }
        public int lockTicks() { return (int) Math.round(lockSeconds * 20.0); }
        public double armorAppearSeconds() { return armorAppearSeconds; }
        public double lockSeconds() { return lockSeconds; }
    }

    // Defaults — used for riders not in config.
    private static final RiderTiming KUUGA_DEFAULT = new RiderTiming("kuuga.henshin", 3.0, 4.25);
    private static final RiderTiming AGITO_DEFAULT = new RiderTiming("agito_henshin1", 0.5, 1.0);
    private static final RiderTiming DECADE_DEFAULT = new RiderTiming("decade_henshin", 2.2, 4.25);
    private static final RiderTiming BLADE_DEFAULT = new RiderTiming("blade_henshin", 1.6, 2.4);
    private static final RiderTiming FAIZ_DEFAULT = new RiderTiming("faiz_henshin", 2.1, 2.8);
    /** Kaixa reuses Faiz timing. */
    private static final RiderTiming KAIXA_DEFAULT = new RiderTiming("faiz_henshin", 2.1, 2.8);
    private static final RiderTiming KABUTO_DEFAULT = new RiderTiming("kabuto_henshin", 0.8, 1.2);
    private static final RiderTiming RYUKI_DEFAULT = new RiderTiming("ryuki_henshin", 2.0, 2.8);

    private static final RiderTiming AMAZON_ALPHA_DEFAULT = new RiderTiming("amazon_alpha_henshin", 1.7, 4.7);
    private static volatile boolean loaded = false;
    /**
     * Insertion order is kept, so the saved file and the log list the nine built-in riders first,
     * then configured extras in file order.
     */
    private static final Map<String, RiderTiming> RIDERS = new LinkedHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private HenshinTimingConfig() {}

    /**
     * Lookup is case-sensitive and stored keys are lower case. A differently cased name misses the
     * map and goes to defaultFor.
     */
    public static RiderTiming rider(String name) {
        ensureLoaded();
        RiderTiming t = RIDERS.get(name);
        return t != null ? t : defaultFor(name);
    }

    public static Map<String, RiderTiming> all() {
        ensureLoaded();
        // Returns a copy, so callers cannot change the shared map.
        return new LinkedHashMap<>(RIDERS);
    }

    private static RiderTiming defaultFor(String name) {
        return switch (name.toLowerCase()) {
            case "kuuga" -> KUUGA_DEFAULT;
            case "agito" -> AGITO_DEFAULT;
            case "decade" -> DECADE_DEFAULT;
            case "blade" -> BLADE_DEFAULT;
            case "kaixa" -> KAIXA_DEFAULT;
            case "amazon_alpha" -> AMAZON_ALPHA_DEFAULT;
            // Unknown names get a fresh timing with an empty animation id and zero ticks, never
            // null.
            default -> new RiderTiming("", 0, 0);
        };
    }

    private static void ensureLoaded() {
        // Fast path with no lock. The volatile read of loaded makes the map writes done before it
        // was set visible here.
        if (loaded) return;
        synchronized (HenshinTimingConfig.class) {
            if (loaded) return;

            RIDERS.put("kuuga", KUUGA_DEFAULT);
            RIDERS.put("agito", AGITO_DEFAULT);
            RIDERS.put("decade", DECADE_DEFAULT);
            RIDERS.put("blade", BLADE_DEFAULT);
            RIDERS.put("faiz", FAIZ_DEFAULT);
            RIDERS.put("kaixa", KAIXA_DEFAULT);
            RIDERS.put("kabuto", KABUTO_DEFAULT);
            RIDERS.put("ryuki", RYUKI_DEFAULT);
            RIDERS.put("amazon_alpha", AMAZON_ALPHA_DEFAULT);

            Path legacyPath = ConfigFileIO.legacyTimingPath();
            JsonObject root = ConfigFileIO.load();

            // Prefer riders already present in the unified file; fall back to legacy timing file.
            JsonObject riders = null;
            if (root.has("riders") && root.get("riders").isJsonObject()) {
                riders = root.getAsJsonObject("riders");
            }

            // The legacy file is read only when the unified file has no riders object or an empty
            // one.
            if (riders == null || riders.size() == 0) {
                JsonObject legacyRoot = ConfigFileIO.loadLegacy(legacyPath);
                if (legacyRoot != null && legacyRoot.has("riders") && legacyRoot.get("riders").isJsonObject()) {
                    riders = legacyRoot.getAsJsonObject("riders");
                    GenericHenshinMod.LOGGER.info("HenshinTimingConfig: migrating legacy {} into {}", legacyPath, ConfigFileIO.path());
                }
            }
            // Guarantees a non-null object for the loop below.
            if (riders == null || riders.size() == 0) riders = new JsonObject();

            // Configured riders replace the built-in defaults or add new riders; the "amazons" entry
            // is skipped.
            for (var e : riders.entrySet()) {
                String key = e.getKey().toLowerCase();
                if (key.equals("amazons") && e.getValue().isJsonObject()) continue;
                if (!e.getValue().isJsonObject()) continue;
                JsonObject r = e.getValue().getAsJsonObject();
                try {
                    double armorSec = r.has("armor_appear_seconds") ? r.get("armor_appear_seconds").getAsDouble() : 0;
                    double lockSec = r.has("lock_seconds") ? r.get("lock_seconds").getAsDouble() : 0;
                    String animId = r.has("animation_id") && !r.get("animation_id").isJsonNull()
                            ? r.get("animation_id").getAsString() : "";
                    // Zero, negative and NaN values all become 0.
                    RIDERS.put(key, new RiderTiming(animId, armorSec > 0 ? armorSec : 0, lockSec > 0 ? lockSec : 0));
                } catch (RuntimeException ex) {
                    // A non-numeric value skips the entry, so the rider keeps its default (or is
                    // left out) and the file is rewritten with that.
                    GenericHenshinMod.LOGGER.warn("HenshinTimingConfig: bad timing for {}: {}", key, ex.toString());
                }
            }

            // Rewrite normalized form back into the unified file.
            JsonObject riderOut = new JsonObject();
            // Output comes from RIDERS, so each built-in rider is saved with its configured or
            // default values.
            for (var e : RIDERS.entrySet()) {
                RiderTiming t = e.getValue();
                JsonObject r = new JsonObject();
                r.addProperty("animation_id", t.animationId);
                r.addProperty("armor_appear_seconds", t.armorAppearSeconds);
                r.addProperty("lock_seconds", t.lockSeconds);
                riderOut.add(e.getKey(), r);
            }
            // Replaces only the riders key. Other top-level keys in root are written back as
            // loaded.
            root.add("riders", riderOut);
            ConfigFileIO.save(root);

            // Remove the legacy file once the unified file has been written.
            if (Files.exists(legacyPath)) {
                ConfigFileIO.deleteLegacy(legacyPath);
            }

            // Set only after the map is complete, so fast-path readers never see a partly filled
            // map.
            loaded = true;
            for (var e : RIDERS.entrySet()) {
                RiderTiming t = e.getValue();
                GenericHenshinMod.LOGGER.info("HenshinTimingConfig[{}]: anim={}, armor@{}s ({}t), lock {}s ({}t)",
                        e.getKey(), t.animationId, t.armorAppearSeconds, t.armorAppearTick(),
                        t.lockSeconds, t.lockTicks());
            }
        }
    }
}
