// Stand-in for the KRC rider mod: its entry class, which puts its registers, attributes, payload and ability ticker
// on the buses.
package com.kelco.kamenridercraft;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.client.AnimPayloadHandler;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.entity.mobs.MobsCore;
import com.kelco.kamenridercraft.item.ModdedItemCore;
import com.kelco.kamenridercraft.item.heisei_phase_1.RyukiRiderItems;
import com.kelco.kamenridercraft.network.payload.AnimPayload;
import com.kelco.kamenridercraft.world.attribute.Attributes;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(KamenRiderCraftCore.MODID)
public class KamenRiderCraftCore {
    public static final String MODID = "kamenridercraft";

    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, MODID);
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ELECTRIC_SPARK = PARTICLES.register("electric_spark_particles", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GOLD_SPARK = PARTICLES.register("gold_spark_particles", () -> new SimpleParticleType(false));

    public KamenRiderCraftCore(IEventBus modEventBus) {
        ModdedItemCore.ITEMS.register(modEventBus);
        RyukiRiderItems.ITEMS.register(modEventBus);
        MobsCore.MOBS.register(modEventBus);
        EffectCore.EFFECTS.register(modEventBus);
        Attributes.ATTRIBUTES.register(modEventBus);
        PARTICLES.register(modEventBus);
        modEventBus.addListener(EntityAttributeModificationEvent.class, KamenRiderCraftCore::addPlayerAttributes);
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, KamenRiderCraftCore::registerPayloads);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, AbilityUtil::onServerTick);
        if (FMLEnvironment.dist.isClient()) modEventBus.addListener(RegisterParticleProvidersEvent.class, e -> {
            e.registerSpriteSet(ELECTRIC_SPARK.get(), ParticleEngine.plain());
            e.registerSpriteSet(GOLD_SPARK.get(), ParticleEngine.plain());
        });
    }

    /** Every player carries the ability meter, full at start. */
    private static void addPlayerAttributes(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, Attributes.ABILITY_METER, 300);
        event.add(EntityType.PLAYER, Attributes.MAX_ABILITY_METER, 300);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar(MODID).versioned("1").playToClient(AnimPayload.TYPE, AnimPayload.STREAM_CODEC,
                (payload, ctx) -> AnimPayloadHandler.handle(payload, ctx));
    }
}
