// Stand-in for Minecraft: the English texts of every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static volatile Language instance;
    private final Map<String, String> texts = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
            }
        }
        return instance;
    }

    private static Language load() {
        Language lang = new Language();
        // Only English and only these three namespaces are loaded, unlike the game, which follows
        // the chosen language and resource packs.
        for (String ns : new String[] {"minecraft", "generic_henshin", "kamenridercraft"}) {
            try {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) lang.texts.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                // One bad file fails the whole load here; Minecraft's default loader logs the
                // error and goes on.
                throw new IllegalStateException("Bad language file in " + ns, e);
            }
        }
        return lang;
    }

    public String getOrDefault(String key) { return texts.getOrDefault(key, key); }

    public boolean has(String key) { return texts.containsKey(key); }
}
