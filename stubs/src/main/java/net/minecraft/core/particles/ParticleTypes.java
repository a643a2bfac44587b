// Stand-in for Minecraft: the vanilla particle types the mod shows.
package net.minecraft.core.particles;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class ParticleTypes {
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType DAMAGE_INDICATOR = simple("damage_indicator");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType GLOW = simple("glow");
    public static final SimpleParticleType GUST = simple("gust");
    public static final SimpleParticleType GUST_EMITTER_LARGE = simple("gust_emitter_large");
    public static final SimpleParticleType GUST_EMITTER_SMALL = simple("gust_emitter_small");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final ParticleType<DustParticleOptions> DUST = Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace("dust"),
            new ParticleType<DustParticleOptions>(false) {
                @Override public MapCodec<DustParticleOptions> codec() {
                    return new MapCodec<>() {
                        @Override public DataResult<DustParticleOptions> decode(JsonObject json) {
                            var c = json.getAsJsonArray("color");
                            return DataResult.success(new DustParticleOptions(new Vector3f(c.get(0).getAsFloat(), c.get(1).getAsFloat(), c.get(2).getAsFloat()), json.get("scale").getAsFloat()));
                        }

                        @Override public void encode(DustParticleOptions value, JsonObject out) {
                            var a = new com.google.gson.JsonArray();
                            a.add(value.getColor().x);
                            a.add(value.getColor().y);
                            a.add(value.getColor().z);
                            out.add("color", a);
                            out.addProperty("scale", value.getScale());
                        }
                    };
                }

                @Override public StreamCodec<? super RegistryFriendlyByteBuf, DustParticleOptions> streamCodec() {
                    return StreamCodec.of((buf, d) -> {
                        ByteBufCodecs.FLOAT.encode(buf, d.getColor().x);
                        ByteBufCodecs.FLOAT.encode(buf, d.getColor().y);
                        ByteBufCodecs.FLOAT.encode(buf, d.getColor().z);
                        ByteBufCodecs.FLOAT.encode(buf, d.getScale());
                    }, buf -> new DustParticleOptions(new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.readFloat()));
                }
            });

    /**
     * Every type made here gets overrideLimiter false, while Minecraft sets it for some, such as
     * explosion_emitter and campfire_cosy_smoke.
     */
    private static SimpleParticleType simple(String id) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(id), new SimpleParticleType(false));
    }

    private ParticleTypes() { }
}
