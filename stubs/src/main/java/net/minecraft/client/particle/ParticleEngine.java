// Stand-in for Minecraft: the client's particles. It keeps a provider per particle type (sprite-set providers get the
// frames named in assets/<ns>/particles/<name>.json, or one placeholder frame), makes particles through them, keeps
// the live ones and ticks them. Vanilla types without a provider get a plain particle. Nothing is drawn.
package net.minecraft.client.particle;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticleEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("ParticleEngine");
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ResourceLocation, SpriteList> spriteSets = new HashMap<>();
    private final List<Live> particles = new ArrayList<>();
    private ClientLevel level;

    public ParticleEngine() { }

    /** The level new particles are made in (set when the client joins or leaves a level); clears the particles. */
    public synchronized void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public synchronized <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }

    public synchronized <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(spriteSet(type)));
    }

    public synchronized boolean hasProvider(ParticleType<?> type) { return providers.containsKey(type); }

    /** Makes a particle through the type's provider and keeps it; null when no particle results. */
    @SuppressWarnings("unchecked")
    public synchronized Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        ParticleType<?> type = options.getType();
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(type);
        Particle particle;
        if (provider != null) {
            particle = provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
        } else {
            ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            if (id == null || !id.getNamespace().equals("minecraft")) {
                LOGGER.warn("no particle provider for {}", id);
                return null;
            }
            particle = new Plain(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet(type));
        }
        if (particle != null) particles.add(new Live(particle, type));
        return particle;
    }

    /** Ticks every live particle once (particles made meanwhile wait for the next tick) and drops the dead. */
    public void tick() {
        List<Live> now;
        synchronized (this) { now = List.copyOf(particles); }
        for (Live l : now) if (l.particle.isAlive()) l.particle.tick();
        synchronized (this) { particles.removeIf(l -> !l.particle.isAlive()); }
    }

    public synchronized int count(ParticleType<?> type) {
        int n = 0;
        for (Live l : particles) if (l.type == type && l.particle.isAlive()) n++;
        return n;
    }

    public synchronized List<Particle> particles() {
        List<Particle> out = new ArrayList<>();
        for (Live l : particles) out.add(l.particle);
        return out;
    }

    public synchronized void clearParticles() { particles.clear(); }

    private SpriteList spriteSet(ParticleType<?> type) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null) id = ResourceLocation.withDefaultNamespace("missingno");
        return spriteSets.computeIfAbsent(id, ParticleEngine::loadSprites);
    }

    private static SpriteList loadSprites(ResourceLocation id) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        new ResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "particles/" + id.getPath() + ".json")).ifPresent(res -> {
            try (Reader reader = res.openAsReader()) {
                for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures")) {
                    sprites.add(new TextureAtlasSprite(ResourceLocation.parse(e.getAsString())));
                }
            } catch (Exception e) {
                LOGGER.warn("bad particle definition for {}: {}", id, e.toString());
            }
        });
        if (sprites.isEmpty()) sprites.add(new TextureAtlasSprite(id));
        return new SpriteList(List.copyOf(sprites));
    }

    /** The provider of a plain particle that drifts and shows its frames by age, as vanilla types have. */
    public static <T extends ParticleOptions> SpriteParticleRegistration<T> plain() {
        return sprites -> (options, level, x, y, z, xd, yd, zd) -> new Plain(level, x, y, z, xd, yd, zd, sprites);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private record Live(Particle particle, ParticleType<?> type) { }

    private record SpriteList(List<TextureAtlasSprite> sprites) implements SpriteSet {
        @Override public TextureAtlasSprite get(int age, int lifetime) {
            int last = sprites.size() - 1;
            return sprites.get(lifetime <= 0 ? last : Math.max(0, Math.min(last, age * last / lifetime)));
        }

        @Override public TextureAtlasSprite get(RandomSource random) { return sprites.get(random.nextInt(sprites.size())); }
    }

    /** A vanilla particle: it drifts with its spawn speed and shows its frames by age. */
    private static final class Plain extends TextureSheetParticle {
        private final SpriteSet sprites;

        Plain(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            super(level, x, y, z, xd, yd, zd);
            this.sprites = sprites;
            setSpriteFromAge(sprites);
        }

        @Override public void tick() {
            super.tick();
            setSpriteFromAge(sprites);
        }

        @Override public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }
    }
}
