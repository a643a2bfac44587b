/*
 * Entry point of the mod, constructed once by the loader. The static fields declare deferred
 * registers and their entries (two mob effects, many entity types and one item), but nothing is
 * registered until the constructor binds each register to the mod event bus. The constructor then
 * puts many service classes on the game event bus, adds payload and attribute listeners, and, on
 * the client dist only, adds renderers, particle providers, key mappings, the HUD and a config
 * screen. Last, it logs a compatibility check, initializes two sub-services and installs the
 * combat skill modules. The attribute listener runs later, during the loader's attribute event,
 * and gives an ability meter attribute to each matching entity type.
 */
package com.example.generichenshin;

import com.example.generichenshin.addon.ItemWheelData;
import com.example.generichenshin.addon.ItemWheelService;
import com.example.generichenshin.addon.client.ItemWheelScreen;
import com.example.generichenshin.addon.network.ItemWheelNetwork;
import com.example.generichenshin.agito.AgitoExplodeMarkEntity;
import com.example.generichenshin.agito.AgitoKickLogoClientSetup;
import com.example.generichenshin.agito.AgitoKickLogoEntity;
import com.example.generichenshin.agito.AgitoShiningLogoEntity;
import com.example.generichenshin.agito.AgitoSkillService;
import com.example.generichenshin.agito.combat.AgitoSlashService;
import com.example.generichenshin.agito.combat.entity.AgitoSlashWaveEntity;
import com.example.generichenshin.amazon.AmazonAuraClientSetup;
import com.example.generichenshin.amazon.AmazonAuraEntity;
import com.example.generichenshin.amazon.AmazonSkillService;
import com.example.generichenshin.blacksun.BlackSunSkillService;
import com.example.generichenshin.blacksun.ShadowMoonSkillService;
import com.example.generichenshin.blade.BladeHenshinClientSetup;
import com.example.generichenshin.blade.BladeHenshinEffectEntity;
import com.example.generichenshin.blade.BladeTackleService;
import com.example.generichenshin.blade.combat.BladeCombatSkillModule;
import com.example.generichenshin.blade.combat.entity.BladeSlashWaveEntity;
import com.example.generichenshin.client.AgitoCombatClient;
import com.example.generichenshin.client.AgitoSlashWaveClientSetup;
import com.example.generichenshin.client.BladeCombatClient;
import com.example.generichenshin.client.BladeSlashWaveClientSetup;
import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.client.ClientHudOverlay;
import com.example.generichenshin.client.ClientRegistration;
import com.example.generichenshin.client.FaizCombatClient;
import com.example.generichenshin.client.FaizSlashWaveClientSetup;
import com.example.generichenshin.client.GenericHenshinConfigScreen;
import com.example.generichenshin.client.GhVfxClientSetup;
import com.example.generichenshin.command.HenshinCommands;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.MobChampionCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeCardClientSetup;
import com.example.generichenshin.decade.DecadeCardEntity;
import com.example.generichenshin.decade.DecadeFormSkillBridge;
import com.example.generichenshin.effect.PenaltyCooldownEffect;
import com.example.generichenshin.faiz.DeepRedDrillClientSetup;
import com.example.generichenshin.faiz.DeepRedDrillEntity;
import com.example.generichenshin.faiz.combat.FaizCombatParticles;
import com.example.generichenshin.faiz.combat.FaizCombatSkillModule;
import com.example.generichenshin.faiz.combat.FaizExplodeEffect;
import com.example.generichenshin.faiz.combat.entity.FaizSlashWaveEntity;
import com.example.generichenshin.kabuto.KabutoKunaiModeService;
import com.example.generichenshin.kabuto.KabutoSkillService;
import com.example.generichenshin.kabuto.KabutoTuningConfig;
import com.example.generichenshin.kabuto.KabutoZecterClientSetup;
import com.example.generichenshin.kabuto.KabutoZecterEntity;
import com.example.generichenshin.kabuto.KabutoZecterItem;
import com.example.generichenshin.kabuto.ZecterHenshinService;
import com.example.generichenshin.knight.DarkwingClientSetup;
import com.example.generichenshin.knight.DarkwingEntity;
import com.example.generichenshin.knight.KnightSkillService;
import com.example.generichenshin.kuuga.KuugaClientSetup;
import com.example.generichenshin.kuuga.KuugaExplodeMarkEntity;
import com.example.generichenshin.kuuga.KuugaKickController;
import com.example.generichenshin.kuuga.KuugaParticles;
import com.example.generichenshin.kuuga.KuugaPunchService;
import com.example.generichenshin.littlejoys.LittleJoysAddonMod;
import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.example.generichenshin.network.NetworkHandler;
import com.example.generichenshin.ryuga.RyugaDragrederClientSetup;
import com.example.generichenshin.ryuga.RyugaDragrederEntity;
import com.example.generichenshin.ryuga.RyugaSkillService;
import com.example.generichenshin.ryuki.DragrederClientSetup;
import com.example.generichenshin.ryuki.DragrederEntity;
import com.example.generichenshin.ryuki.RyukiSkillService;
import com.example.generichenshin.service.DelayedTaskService;
import com.example.generichenshin.service.DamageVfxService;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.MobSkillService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;
import com.example.generichenshin.vfx.GhEeParticles;
import com.example.generichenshin.vfx.GhVfxParticles;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader finds this class through the annotation and calls its constructor with the mod event
 * bus, so the MODID value here is what ties the class to this mod.
 */
@Mod(GenericHenshinMod.MODID)
public final class GenericHenshinMod {
    /**
     * Every name registered below lives in this namespace, so "decade_card" becomes the registry
     * id generic_henshin:decade_card.
     */
    public static final String MODID = "generic_henshin";
    public static final String COMMAND = "generic_henshin";
    /**
     * A logger named after the mod id, used below for load and attribute messages.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * A deferred register only collects suppliers; the entries become real when the register is
     * bound to the mod bus in the constructor and the registry event fires, so reading a holder
     * before then fails.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, MODID);

    /**
     * This field is typed as a plain Supplier, while FAIZ_EXPLODE_MARK below keeps the
     * DeferredHolder type with the concrete effect class, so callers of that one get
     * FaizExplodeEffect without a cast.
     */
    public static final Supplier<MobEffect> PENALTY_COOLDOWN =
            MOB_EFFECTS.register("penalty_cooldown", PenaltyCooldownEffect::new);

    public static final DeferredHolder<MobEffect, FaizExplodeEffect> FAIZ_EXPLODE_MARK =
            MOB_EFFECTS.register("faiz_explode_mark", FaizExplodeEffect::new);

    /**
     * Entity types share one register; each entry below is built lazily inside its lambda when the
     * register fires.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    /**
     * The largest hitbox in the set at 2.5 wide by 3.5 tall; updateInterval(1) sends position
     * updates every tick, and clientTrackingRange(64) is counted in chunks.
     */
    public static final Supplier<EntityType<DecadeCardEntity>> DECADE_CARD =
            ENTITIES.register("decade_card", () -> EntityType.Builder.<DecadeCardEntity>of(DecadeCardEntity::new, MobCategory.MISC)
                    .sized(2.5F, 3.5F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("decade_card"));

    public static final Supplier<EntityType<DeepRedDrillEntity>> DEEP_RED_DRILL =
            ENTITIES.register("deep_red_drill", () -> EntityType.Builder.<DeepRedDrillEntity>of(DeepRedDrillEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("deep_red_drill"));

    /**
     * The two dragon entity types use the same 4 by 4 box and the same tracking settings; only the
     * entity class and id differ.
     */
    public static final Supplier<EntityType<DragrederEntity>> DRAGREDER =
            ENTITIES.register("dragreder", () -> EntityType.Builder.<DragrederEntity>of(DragrederEntity::new, MobCategory.MISC)
                    .sized(4.0F, 4.0F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("dragreder"));

    public static final Supplier<EntityType<RyugaDragrederEntity>> RYUGA_DRAGREDER =
            ENTITIES.register("ryuga_dragreder", () -> EntityType.Builder.<RyugaDragrederEntity>of(RyugaDragrederEntity::new, MobCategory.MISC)
                    .sized(4.0F, 4.0F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("ryuga_dragreder"));

    /**
     * The entries from here down to KABUTO_ZECTER_ENTITY do not call noSave, so they can be stored
     * with chunk data like ordinary entities.
     */
    public static final Supplier<EntityType<DarkwingEntity>> DARKWING =
            ENTITIES.register("darkwing", () -> EntityType.Builder.<DarkwingEntity>of(DarkwingEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("darkwing"));

    public static final Supplier<EntityType<BladeHenshinEffectEntity>> BLADE_HENSHIN_EFFECT =
            ENTITIES.register("blade_henshin_effect", () -> EntityType.Builder.<BladeHenshinEffectEntity>of(BladeHenshinEffectEntity::new, MobCategory.MISC)
                    .sized(1.2F, 2.2F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("blade_henshin_effect"));

    public static final Supplier<EntityType<KabutoZecterEntity>> KABUTO_ZECTER_ENTITY =
            ENTITIES.register("kabuto_zecter", () -> EntityType.Builder.<KabutoZecterEntity>of(KabutoZecterEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("kabuto_zecter"));

    /**
     * noSave keeps these short-lived effect entities out of chunk saves, so any that exist when a
     * chunk unloads or the world closes are not restored later.
     */
    public static final Supplier<EntityType<FaizSlashWaveEntity>> FAIZ_SLASH_WAVE =
            ENTITIES.register("faiz_slash_wave", () -> EntityType.Builder.<FaizSlashWaveEntity>of(FaizSlashWaveEntity::new, MobCategory.MISC)
                    .sized(1.6F, 0.5F).clientTrackingRange(64).updateInterval(1).noSave()
                    .build("faiz_slash_wave"));

    public static final Supplier<EntityType<BladeSlashWaveEntity>> BLADE_SLASH_WAVE =
            ENTITIES.register("blade_slash_wave", () -> EntityType.Builder.<BladeSlashWaveEntity>of(BladeSlashWaveEntity::new, MobCategory.MISC)
                    .sized(1.6F, 0.5F).clientTrackingRange(64).updateInterval(1).noSave()
                    .build("blade_slash_wave"));

    public static final Supplier<EntityType<AmazonAuraEntity>> AMAZON_AURA =
            ENTITIES.register("amazon_aura", () -> EntityType.Builder.<AmazonAuraEntity>of(AmazonAuraEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(64).updateInterval(1).noSave()
                    .build("amazon_aura"));

    /**
     * The logo and mark types are only 0.1 tall, a flat box for something lying on a surface,
     * while the slash waves are 1.6 wide by 0.5 tall.
     */
    public static final Supplier<EntityType<AgitoKickLogoEntity>> AGITO_KICK_LOGO =
            ENTITIES.register("agito_kick_logo", () -> EntityType.Builder.<AgitoKickLogoEntity>of(AgitoKickLogoEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.1F).clientTrackingRange(64).updateInterval(1).noSave()
                    .build("agito_kick_logo"));

    public static final Supplier<EntityType<AgitoExplodeMarkEntity>> AGITO_EXPLODE_MARK =
            ENTITIES.register("agito_explode_mark", () -> EntityType.Builder.<AgitoExplodeMarkEntity>of(AgitoExplodeMarkEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.1F).clientTrackingRange(64).updateInterval(1).noSave()
                    .build("agito_explode_mark"));

    public static final Supplier<EntityType<AgitoShiningLogoEntity>> AGITO_SHINING_LOGO =
            ENTITIES.register("agito_shining_logo", () -> EntityType.Builder.<AgitoShiningLogoEntity>of(AgitoShiningLogoEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.1F).clientTrackingRange(64).updateInterval(1).noSave()
                    .build("agito_shining_logo"));

    public static final Supplier<EntityType<AgitoSlashWaveEntity>> AGITO_SLASH_WAVE =
            ENTITIES.register("agito_slash_wave", () -> EntityType.Builder.<AgitoSlashWaveEntity>of(AgitoSlashWaveEntity::new, MobCategory.MISC)
                    .sized(1.6F, 0.5F).clientTrackingRange(64).updateInterval(1).noSave()
                    .build("agito_slash_wave"));

    public static final Supplier<EntityType<KuugaExplodeMarkEntity>> KUUGA_EXPLODE_MARK =
            ENTITIES.register("kuuga_explode_mark", () -> EntityType.Builder.<KuugaExplodeMarkEntity>of(KuugaExplodeMarkEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(64).updateInterval(1).noSave()
                    .build("kuuga_explode_mark"));

    /**
     * The item register is bound in the constructor like the other two; its names share the mod
     * namespace but not the entity registry, so an item and an entity may use the same path.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, MODID);

    /**
     * stacksTo(1) limits a stack of this item to a single zecter; the id matches the zecter
     * entity's id without a clash because the registries are separate.
     */
    public static final Supplier<Item> KABUTO_ZECTER_ITEM =
            ITEMS.register("kabuto_zecter", () -> new KabutoZecterItem(new Item.Properties().stacksTo(1)));

    /**
     * The loader passes in the mod event bus; everything registered on it here runs during mod
     * loading, while NeoForge.EVENT_BUS carries game-time events.
     */
    public GenericHenshinMod(IEventBus modEventBus) {
        // Binding each deferred register to the bus is what makes its entries exist; dropping one
        // of these calls leaves every holder in that register unresolved.
        MOB_EFFECTS.register(modEventBus);
        ENTITIES.register(modEventBus);
        ITEMS.register(modEventBus);
        // Particle registers owned by other classes are bound here too, so their particle types
        // exist before the client providers added below look them up.
        FaizCombatParticles.PARTICLES.register(modEventBus);
        KuugaParticles.PARTICLES.register(modEventBus);
        GhVfxParticles.PARTICLES.register(modEventBus);
        GhEeParticles.PARTICLES.register(modEventBus);

        // Register event handlers
        NeoForge.EVENT_BUS.register(HenshinCommands.class);
        NeoForge.EVENT_BUS.register(HenshinService.class);
        NeoForge.EVENT_BUS.register(KickService.class);
        NeoForge.EVENT_BUS.register(PenaltyService.class);
        NeoForge.EVENT_BUS.register(HenshinConfig.class);
        NeoForge.EVENT_BUS.register(KabutoSkillService.class);
        NeoForge.EVENT_BUS.register(KabutoTuningConfig.class);
        NeoForge.EVENT_BUS.register(KabutoBulletService.class);
        NeoForge.EVENT_BUS.register(MobChampionCompat.class);
        NeoForge.EVENT_BUS.register(RyukiSkillService.class);
        NeoForge.EVENT_BUS.register(RyugaSkillService.class);
        NeoForge.EVENT_BUS.register(KnightSkillService.class);
        NeoForge.EVENT_BUS.register(ZecterHenshinService.class);
        NeoForge.EVENT_BUS.register(BladeTackleService.class);
        NeoForge.EVENT_BUS.register(WeaponService.class);
        NeoForge.EVENT_BUS.register(AmazonSkillService.class);
        NeoForge.EVENT_BUS.register(AgitoSkillService.class);
        NeoForge.EVENT_BUS.register(BlackSunSkillService.class);
        NeoForge.EVENT_BUS.register(KuugaKickController.class);
        NeoForge.EVENT_BUS.register(KuugaPunchService.class);
        NeoForge.EVENT_BUS.register(DamageVfxService.class);
        NeoForge.EVENT_BUS.register(ShadowMoonSkillService.class);
        NeoForge.EVENT_BUS.register(MobSkillService.class);
        NeoForge.EVENT_BUS.register(ItemWheelService.class);
        // ItemWheelData is registered beside ItemWheelService, so both classes receive their own
        // static event handlers.
        NeoForge.EVENT_BUS.register(ItemWheelData.class);
        NeoForge.EVENT_BUS.register(DelayedTaskService.class);
        AgitoSlashService.install();


        // Register the attribute modification event for mobs
        modEventBus.addListener(GenericHenshinMod::onEntityAttributeModification);

        // Register network payloads
        modEventBus.addListener(NetworkHandler::registerPayloads);
        modEventBus.addListener(ItemWheelNetwork::registerPayloads);

        // Client-side only
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(ClientRegistration::registerKeyMappings);
            modEventBus.addListener(ClientRegistration::onClientSetup);
            modEventBus.addListener(DeepRedDrillClientSetup::registerRenderers);
            modEventBus.addListener(DragrederClientSetup::registerRenderers);
            modEventBus.addListener(RyugaDragrederClientSetup::registerRenderers);
            modEventBus.addListener(DarkwingClientSetup::registerRenderers);
            modEventBus.addListener(BladeHenshinClientSetup::registerRenderers);
            modEventBus.addListener(DecadeCardClientSetup::registerRenderers);
            modEventBus.addListener(KabutoZecterClientSetup::registerRenderers);
            // The zecter needs both an entity renderer and item client extensions, so its setup
            // class is added twice with different methods.
            modEventBus.addListener(KabutoZecterClientSetup::registerItemExtensions);
            modEventBus.addListener(FaizSlashWaveClientSetup::registerRenderers);
            modEventBus.addListener(FaizCombatClient::registerParticleProviders);
            // The registerEvents calls run immediately during construction instead of being queued
            // as mod bus listeners like the surrounding lines.
            FaizCombatClient.registerEvents();
            modEventBus.addListener(BladeSlashWaveClientSetup::registerRenderers);
            BladeCombatClient.registerEvents();
            modEventBus.addListener(AmazonAuraClientSetup::registerRenderers);
            modEventBus.addListener(AgitoKickLogoClientSetup::registerRenderers);
            modEventBus.addListener(AgitoSlashWaveClientSetup::registerRenderers);
            AgitoCombatClient.registerEvents();
            modEventBus.addListener(KuugaClientSetup::registerRenderers);
            modEventBus.addListener(KuugaClientSetup::registerParticleProviders);
            modEventBus.addListener(GhVfxClientSetup::registerParticleProviders);
            // ClientHudOverlay is used twice: its GUI layer hook goes on the mod bus here, and its
            // static game-event handlers go on the game bus below.
            modEventBus.addListener(ClientHudOverlay::onRegisterGuiLayers);
            NeoForge.EVENT_BUS.register(ClientGameEvents.class);
            NeoForge.EVENT_BUS.register(ClientHudOverlay.class);
            NeoForge.EVENT_BUS.register(ItemWheelScreen.class);
            // The config screen factory ignores the mod container and builds the screen from the
            // parent screen, so leaving the config screen returns to that parent.
            ModLoadingContext.get().registerExtensionPoint(
                    IConfigScreenFactory.class,
                    () -> (container, parent) -> GenericHenshinConfigScreen.create(parent));
        }

        // Logs the result of KrcCompat.quickCheck() once at load, on both client and server.
        LOGGER.info("Generic Henshin loaded. KRC present: {}", KrcCompat.quickCheck());

        // These two init calls receive the mod bus so they can add their own mod-bus listeners.
        MightyCombatService.init(modEventBus);
        LittleJoysAddonMod.init(modEventBus);

        // Combat skill modules
        FaizCombatSkillModule.install();
        BladeCombatSkillModule.install();
        DecadeFormSkillBridge.install();
        KabutoKunaiModeService.install();
    }

    /**
     * Adds the ability meter attribute, with a default base value, to every registered entity type
     * that the two checks below match; if the attribute cannot be found, it logs a warning and
     * adds nothing.
     */
    private static void onEntityAttributeModification(EntityAttributeModificationEvent event) {
        // A null result means the attribute is not available, and the warning plus early return
        // leave every entity type unchanged.
        var abilityMeter = KrcCompat.getAbilityMeterAttribute();
        if (abilityMeter == null) {
            LOGGER.warn("Rider mob skill: KRC ABILITY_METER attribute not found, mob skills may not work.");
            return;
        }

        // Counts only the types that were given the attribute, for the summary log at the end.
        int count = 0;
        // The raw EntityType loop covers every registered entity type, vanilla and other mods'
        // types included, not only this mod's.
        for (EntityType entityType : BuiltInRegistries.ENTITY_TYPE) {
            // The key is turned into a "namespace:path" string, the form passed to the id check on
            // the next line.
            String typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString();
            // A type qualifies if either test passes; the class-name test uses getSimpleName,
            // which drops the package, so two classes with the same simple name in different
            // packages both match.
            if (MobChampionsLink.isKrcMobTypeId(typeId)
                    || MobSkillService.isRiderMobClassName(entityType.getBaseClass().getSimpleName())) {
                // Each matching type gets the attribute with a default base of 300.0; for example,
                // if three types match, each gets 300.0 and count ends at 3.
                event.add(entityType, abilityMeter, 300.0D);
                count++;
            }
        }
        // The logged count includes types matched by either the id check or the class-name check.
        LOGGER.info("Rider mob skill: added ABILITY_METER to {} KRC rider mob types.", count);
    }
}
