/*
 * Registers the combat particle types under the generic_henshin namespace: six types that carry
 * FaizSlashParticleOptions, grouped as slash, stab and slash180, each with a bot and a top
 * variant, plus one data-less type. All six option-carrying types come from the one private
 * factory, so each type builds its map codec and network codec from its own instance. Every field
 * holds a supplier from the shared deferred register, so it resolves only after the register has
 * been attached and registration has run. The two ARGB constants are declared as long so that
 * literals with the high bit set stay positive.
 */
package com.example.generichenshin.faiz.combat;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Faiz 战斗粒子类型注册。
 *
 * <p>6 种粒子类型（bot/top 各 3 种招式）通过 {@link #createType} 创建，
 * 编解码由 {@link FaizSlashParticleOptions} 提供。
 *
 * <p>颜色（ARGB）：
 * <ul>
 *   <li>COLOR_BOT = 0x99FF4646</li>
 *   <li>COLOR_TOP = 0x66961419</li>
 * </ul>
 */
public final class FaizCombatParticles {

    /**
     * Only static registrations live here, so no instances are made.
     */
    private FaizCombatParticles() {}

    /**
     * Every particle field below registers into this one register, and each field's supplier
     * yields the registered type only after this register's entries are registered.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "generic_henshin");

    // ------------------------------------------------------------------ //
    //  招式 bot / top
    // ------------------------------------------------------------------ //

    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_SLASH_BOT =
            PARTICLES.register("faiz_slash_bot", FaizCombatParticles::createType);
    /**
     * Each registration calls the factory afresh, so the six types are distinct objects even
     * though their codecs share one shape.
     */
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_SLASH_TOP =
            PARTICLES.register("faiz_slash_top", FaizCombatParticles::createType);

    /**
     * The stab pair uses the same factory and option class as the slash pair; only the registry
     * name differs.
     */
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_STAB_BOT =
            PARTICLES.register("faiz_stab_bot", FaizCombatParticles::createType);
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_STAB_TOP =
            PARTICLES.register("faiz_stab_top", FaizCombatParticles::createType);

    /**
     * The slash180 pair follows the same bot/top pattern as the two pairs above.
     */
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_SLASH180_BOT =
            PARTICLES.register("faiz_slash180_bot", FaizCombatParticles::createType);
    public static final Supplier<ParticleType<FaizSlashParticleOptions>> FAIZ_SLASH180_TOP =
            PARTICLES.register("faiz_slash180_top", FaizCombatParticles::createType);

    /**
     * A plain type with no extra data, built directly rather than through the factory; the false
     * argument is the same flag the factory passes to its own types.
     */
    public static final Supplier<SimpleParticleType> FAIZ_PHI =
            PARTICLES.register("faiz_phi", () -> new SimpleParticleType(false));

    // ------------------------------------------------------------------ //
    //  工厂
    // ------------------------------------------------------------------ //

    private static ParticleType<FaizSlashParticleOptions> createType() {
        // An anonymous subclass lets both codec methods pass the concrete type instance into
        // FaizSlashParticleOptions, so decoded options are tied to the type they came from.
        return new ParticleType<FaizSlashParticleOptions>(false) {
            // The map codec is built on each call from this type's instance.
            @Override public MapCodec<FaizSlashParticleOptions> codec() {
                return FaizSlashParticleOptions.createCodec(this);
            }
            // The packet codec is built the same way, so the map encoding and the network encoding
            // stay linked to the same type.
            @Override public StreamCodec<? super RegistryFriendlyByteBuf, FaizSlashParticleOptions> streamCodec() {
                return FaizSlashParticleOptions.createPacketCodec(this);
            }
        };
    }

    // ------------------------------------------------------------------ //
    //  颜色常量
    // ------------------------------------------------------------------ //

    /** bottom 模型颜色（ARGB） */
    public static final long COLOR_BOT = 0x99FF4646L;

    /** top 模型颜色（ARGB） */
    public static final long COLOR_TOP = 0x66961419L;
}
