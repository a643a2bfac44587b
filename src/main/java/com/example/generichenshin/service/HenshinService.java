/*
 * Runs the server-side transformation logic that is driven by a belt worn in the FEET slot. It
 * loads settings when the server starts, then on every even player tick runs each rider controller
 * and compares the boots and armor against the previous tick to detect changes. It also handles
 * form-item right-clicks, logins, logouts, deaths and respawns. The five UUID-keyed maps carry
 * each player's state from one tick to the next, and logout removes it. transform, toggleArmor,
 * switchToForm and cycleForm are the command paths: they read remembered and last forms from
 * HenshinConfig and move weapons through WeaponService. sendFormList then pushes the updated form
 * list to the client.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.AgitoHenshinController;
import com.example.generichenshin.blade.BladeHenshinController;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeHenshinController;
import com.example.generichenshin.faiz.FaizHenshinController;
import com.example.generichenshin.ichigo.IchigoHenshinController;
import com.example.generichenshin.kabuto.KabutoHenshinController;
import com.example.generichenshin.kaixa.KaixaHenshinController;
import com.example.generichenshin.kuuga.KuugaHenshinController;
import com.example.generichenshin.network.FormListSyncPacket;
import com.example.generichenshin.network.FormSwitchResultPacket;
import com.example.generichenshin.ryuki.RyukiHenshinController;
import com.example.generichenshin.zio.ZioHenshinController;
import com.example.generichenshin.zio.ZioKickController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AirItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class HenshinService {
    /**
     * Guards against re-entry in onMobEffectApplicable. It is true only while the replacement
     * glide effect is being added, so the nested Applicable event raised by that addEffect call
     * passes through untouched.
     */
    private static boolean replacingFlight = false;
    /**
     * Records whether the player wore full armor matching their belt at the last processed tick. A
     * change from true to false captures weapons, and a change from false or absent to true hands
     * them out.
     */
    private static final Map<UUID, Boolean> lastArmorWorn = new ConcurrentHashMap<>();
    /**
     * Stores the game time of each player's last successful switchToForm. Only cycleForm reads it,
     * through switchCooldownCheck.
     */
    private static final Map<UUID, Long> lastSwitchTick = new ConcurrentHashMap<>();
    /**
     * Holds the registry id of the boots item seen at the last processed tick, or "" when the slot
     * was empty. Any difference from the current id triggers belt-swap handling.
     */
    private static final Map<UUID, String> lastBeltKey = new ConcurrentHashMap<>();
    /**
     * Holds the serial of the belt seen last. It is written only when the boots item is a belt, so
     * after a swap the weapons can be captured under the old belt's serial.
     */
    private static final Map<UUID, String> lastBeltSerial = new ConcurrentHashMap<>();
    /**
     * Holds the game mode at the last processed tick. It is compared with the current mode to
     * detect leaving creative.
     */
    private static final Map<UUID, GameType> lastGameMode = new ConcurrentHashMap<>();

    /**
     * Holds only static members and event handlers; no instance is ever created.
     */
    private HenshinService() {}

    /**
     * Points HenshinConfig at the world's root folder before any load call. It then runs the
     * migration, loads the mappings, remembered forms and form weapons in that order, and calls
     * WeaponService.clearAll last.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        HenshinConfig.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        HenshinConfig.loadSettings();
        HenshinConfig.migrateWorldDataOnce();
        HenshinConfig.loadWeaponMappings();
        HenshinConfig.loadRememberedForms();
        HenshinConfig.loadFormWeapons();
        WeaponService.clearAll();
    }

    /**
     * Deletes a tossed stack whose custom data has the boolean generic_henshin_temp set. It
     * cancels the toss and discards the dropped item entity so the item does not land in the
     * world. Stacks with no custom data, or with the flag missing or false, are left alone. Any
     * exception is swallowed so that tossing itself never fails.
     */
    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        try {
            ItemStack stack = event.getEntity().getItem();
            if (stack.isEmpty() || !stack.has(DataComponents.CUSTOM_DATA)) return;
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data == null) return;
            // copyTag works on a copy, so reading the flag cannot change the stack.
            CompoundTag tag = data.copyTag();
            if (tag == null || !tag.getBoolean("generic_henshin_temp")) return;
            // The toss is cancelled and the item entity is discarded as well.
            event.setCanceled(true);
            event.getEntity().discard();
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("HenshinService: 丢出的临时变身道具已删除（防刷） item={}", stack.getItem());
            }
        } catch (Throwable ignored) {}
    }

    private static void setHenshinStage(ServerPlayer player, int stage) {
        try {
            if (stage <= 0) {
                player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(),
                        "scoreboard players reset @s krc.henshin-stage");
            } else {
                player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(),
                        "scoreboard players set @s krc.henshin-stage " + stage);
            }
        } catch (Throwable t) {
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("HenshinService: setHenshinStage({}) failed: {}", stage, t.toString());
            }
        }
    }

    /**
     * Reads the stage straight from the scoreboard without running a command. It returns 0 when
     * the objective does not exist, when the player has no score, or when anything throws.
     */
    public static int getHenshinStage(ServerPlayer player) {
        try {
            Scoreboard sb = player.getScoreboard();
            Objective obj = sb.getObjective("krc.henshin-stage");
            if (obj == null) return 0;
            ReadOnlyScoreInfo info = sb.getPlayerScoreInfo(player, obj);
            return info != null ? info.value() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Uses the existence of the krc.henshin-stage objective as the presence test. Any exception
     * counts as absent.
     */
    public static boolean isKrcSoundPackPresent(ServerPlayer player) {
        try {
            return player.getScoreboard().getObjective("krc.henshin-stage") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Runs only for server players, after each player tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // 隔帧处理
        if (player.tickCount % 2 != 0) return;

        UUID id = player.getUUID();

        // 玩家离开创造模式时重置能力
        GameType current = player.gameMode.getGameModeForPlayer();
        // The ability reset runs only on a creative-to-non-creative change between two processed
        // ticks. The first tick after login has no stored mode, so it never resets.
        GameType lastGameModeType = lastGameMode.get(id);
        if (lastGameModeType != null && lastGameModeType.isCreative() && !current.isCreative()) {
            com.example.generichenshin.service.KickService.resetPlayerAbility(player);
        }
        lastGameMode.put(id, current);

        // All controllers are ticked unconditionally in this fixed order, before the belt and
        // armor checks below.
        KuugaHenshinController.tick(player);
        IchigoHenshinController.tick(player);
        ZioHenshinController.tick(player);
        ZioKickController.tick(player);
        AgitoHenshinController.tick(player);
        DecadeHenshinController.tick(player);
        BladeHenshinController.tick(player);
        FaizHenshinController.tick(player);
        KaixaHenshinController.tick(player);
        KabutoHenshinController.tick(player);
        RyukiHenshinController.tick(player);
        com.example.generichenshin.amazon.AmazonHenshinController.tick(player);
        com.example.generichenshin.blacksun.BlackSunHenshinController.tick(player);
        com.example.generichenshin.decade.DecadeKickController.tick(player);
        ZioTimeStopService.tick(player);
        com.example.generichenshin.compat.krcsm.KrcsmCompatController.tick(player);

        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // An empty slot maps to "", so every player who has been seen has a non-null entry in
        // lastBeltKey.
        String feetId = feet.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(feet.getItem()).toString();
        String last = lastBeltKey.get(id);
        // On a player's first processed tick there is no entry, and feetId is never null, so this
        // branch runs once to record the starting boots and send the form list.
        if (last == null ? feetId != null : !last.equals(feetId)) {
            // remove consumes the old serial, so weapons are captured for it only once, with a
            // null form. Nearby foreign summoned weapons are cleared only when the new boots are
            // also a belt, using the new belt's serial.
            String lastSn = lastBeltSerial.remove(id);
            if (lastSn != null) {
                WeaponService.captureWeapon(player, lastSn, null);
                if (!feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
                    String currentSn = KrcCompat.ensureBeltSerial(feet);
                    WeaponService.clearNearbyForeignSummoned(player, currentSn);
                }
            }
            lastBeltKey.put(id, feetId);
            // Only belts store a serial. After switching to non-belt boots, the next swap finds no
            // old serial and skips the capture.
            if (!feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
                lastBeltSerial.put(id, KrcCompat.ensureBeltSerial(feet));
            }
            // The client list is refreshed on every boots change, including removal, for which
            // sendFormList sends an empty list.
            sendFormList(player);
        }

        // Armor counts as worn only when a belt is on the feet and the full set for that belt is
        // equipped.
        boolean hasArmorNow = !feet.isEmpty() && KrcCompat.isBelt(feet.getItem())
                && ArmorService.isWearingFullArmor(player, feet.getItem());
        Boolean hadArmor = lastArmorWorn.get(id);
        // Worked cases: last tick true and now false captures weapons for the current form. Last
        // tick false or absent and now true gives the form weapons. This means a player who is
        // already armored on their first processed tick also receives weapons.
        if (hadArmor != null && hadArmor && !hasArmorNow) {
            String formId = currentFormId(player, feet);
            WeaponService.captureWeapon(player, KrcCompat.ensureBeltSerial(feet), formId);
        } else if (hasArmorNow && (hadArmor == null || !hadArmor)) {
            String formId = currentFormId(player, feet);
            WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(feet), formId);
        }
        lastArmorWorn.put(id, hasArmorNow);

        // Runs every configured interval of ticks. An interval of 0 would make this modulo throw
        // ArithmeticException.
        if (player.tickCount % HenshinConfig.getRemoveFormLockClearIntervalTicks() == 0) {
            if (HenshinConfig.isRemoveFormLockEnabled() && !feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
                KrcCompat.removeFormLock(player);
            }
        }

        // 40 ticks is every 20th processed tick, because odd ticks return early.
        if (player.tickCount % 40 == 0) {
            com.example.generichenshin.service.ArmorStorageService.checkArmorMissing(player);
        }
    }

    /**
     * Applies two independent rules to any Player, not only server players. First, when form-lock
     * removal is enabled and a belt is worn, form-lock and timeout effects are refused. Second,
     * when the glide option is on, a flying effect is refused and replaced by the glide effect
     * with the same duration, amplifier, ambient, visible and icon flags.
     */
    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;

        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (HenshinConfig.isRemoveFormLockEnabled() && !feet.isEmpty() && KrcCompat.isBelt(feet.getItem())
                && KrcCompat.isFormLockOrTimeout(event.getEffectInstance())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }

        // The addEffect call below raises this event again, and the guard lets that nested call
        // return here.
        if (replacingFlight) return;
        if (!HenshinConfig.isReplaceFlyWithGlideEnabled()) return;
        if (!KrcCompat.isFlyingEffect(event.getEffectInstance())) return;

        // Flight is refused even if the glide effect cannot be resolved, in which case the player
        // gets neither effect.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);

        Holder<net.minecraft.world.effect.MobEffect> glide = KrcCompat.getGlideEffect();
        if (glide == null) return;

        MobEffectInstance original = event.getEffectInstance();
        // The finally block clears the flag even when addEffect throws, so later flight effects
        // are still intercepted.
        replacingFlight = true;
        try {
            player.addEffect(new MobEffectInstance(glide, original.getDuration(), original.getAmplifier(),
                    original.isAmbient(), original.isVisible(), original.showIcon()));
        } finally {
            replacingFlight = false;
        }
    }

    /**
     * Handles a form-change item used while a belt it is compatible with is worn, on the server
     * only. The event is cancelled and the item's own use is called directly between two reads of
     * the belt's form slot. What the slot holds afterwards is then remembered, stored as the last
     * form for this belt's serial, and used to hand out weapons.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!KrcCompat.ensureInit()) return;
        if (event.getItemStack().isEmpty()) return;
        if (!KrcCompat.isFormChangeItem(event.getItemStack().getItem())) return;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return;
        if (!KrcCompat.isCompatibleForm(event.getItemStack().getItem(), feet.getItem())) return;

        ResourceLocation formKey = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (formKey == null) return;
        String formId = formKey.toString();

        // Reads the same FEET stack as feet. The slot reads before and after the use call go
        // through this reference.
        ItemStack beltForUi = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET);
        int slot = KrcCompat.getFormSlot(event.getItemStack().getItem());
        // Read before the use call so a change of the slot's content can be detected afterwards.
        String oldFormItem = KrcCompat.getFormItemId(beltForUi, slot);

        // With the event cancelled, use runs once here, bracketed by the two slot reads.
        event.setCanceled(true);
        if (HenshinConfig.isRemoveFormLockEnabled()) {
            KrcCompat.removeFormLock(player);
        }

        try {
            // An exception from the item's use is logged, and recording continues with whatever
            // the slot then holds.
            event.getItemStack().use(event.getLevel(), player, event.getHand());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Failed to execute KRC native form item use for {}: {}", formId, t.toString());
        }

        String newFormItem = KrcCompat.getFormItemId(beltForUi, slot);
        // If the slot is empty after use, the clicked item's id stands in as the new form.
        if (newFormItem == null) newFormItem = formId;

        // A form counts as new when the clicked id was not remembered, or when the slot now holds
        // a different, unremembered id. Example: A is clicked and already remembered, and the slot
        // now holds unremembered B, so isNew is true and the message names B.
        boolean isNew = !HenshinConfig.rememberedForms(player.getUUID()).contains(formId)
                || (!newFormItem.equals(formId) && !HenshinConfig.rememberedForms(player.getUUID()).contains(newFormItem));

        HenshinConfig.rememberForm(player.getUUID(), formId);
        if (!newFormItem.equals(formId)) {
            HenshinConfig.rememberForm(player.getUUID(), newFormItem);
        }

        String serial = KrcCompat.ensureBeltSerial(beltForUi);
        HenshinConfig.setLastForm(player.getUUID(), serial, newFormItem);
        if (HenshinConfig.isRemoveFormLockEnabled()) KrcCompat.removeFormLock(player);

        // Weapons are handed out only when the slot content changed, which includes a slot that
        // was empty before (null).
        if (oldFormItem == null || !oldFormItem.equals(newFormItem)) {
            WeaponService.giveFormWeapon(player, serial, newFormItem);
        }

        if (isNew) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.remembered", formName(newFormItem)), true);
        }
        sendFormList(player);
    }

    /**
     * On login, sends the form list for the boots currently worn and the player's stored kick
     * mode.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendFormList(player);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.example.generichenshin.network.KickModeSyncPacket(HenshinConfig.kickMode(player.getUUID())));
        }
    }

    /**
     * On logout, drops the player's entries from HenshinConfig, WeaponService, the five maps here
     * and every controller. The held-item restores are called before any controller is cleared.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID id = player.getUUID();
            HenshinConfig.clearPlayer(id);
            WeaponService.clearPlayer(id);
            lastArmorWorn.remove(id);
            lastBeltKey.remove(id);
            lastBeltSerial.remove(id);
            lastSwitchTick.remove(id);
            lastGameMode.remove(id);
            DecadeHenshinController.restoreMainHand(player);
            BladeHenshinController.restoreMainHand(player);
            FaizHenshinController.restoreMainHand(player);
            KaixaHenshinController.restoreMainHand(player);
            KabutoHenshinController.restoreMainHand(player);
            com.example.generichenshin.compat.krcsm.KrcsmCompatController.restoreMainHand(player);
            KuugaHenshinController.clear(id);
            IchigoHenshinController.clear(id);
            ZioHenshinController.clear(id);
            ZioKickController.clear(id);
            AgitoHenshinController.clear(id);
            DecadeHenshinController.clear(id);
            BladeHenshinController.clear(id);
            FaizHenshinController.clear(id);
            KaixaHenshinController.clear(id);
            KabutoHenshinController.clear(id);
            RyukiHenshinController.clear(id);
            com.example.generichenshin.amazon.AmazonHenshinController.clear(id);
            com.example.generichenshin.blacksun.BlackSunHenshinController.clear(id);
            com.example.generichenshin.decade.DecadeKickController.clear(id);
            com.example.generichenshin.service.MightyCombatService.clear(id);
            com.example.generichenshin.compat.krcsm.KrcsmCompatController.clear(id);
        }
    }

    /**
     * Cleans up on player death. It resets the meter initialization, restores held items, clears
     * the controllers and tells clients in the dimension to stop the player's animation. Unlike
     * logout, it keeps the five maps here and the HenshinConfig and WeaponService entries. Any
     * exception is logged rather than passed on to the death event.
     */
    @SubscribeEvent
    public static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        try {
            if (event.getEntity() instanceof ServerPlayer player) {
                UUID id = player.getUUID();
                // 死亡后重置能量条的初始化状态
                com.example.generichenshin.compat.KrcCompat.resetMeterInitialized(id);
                DecadeHenshinController.restoreMainHand(player);
                BladeHenshinController.restoreMainHand(player);
                FaizHenshinController.restoreMainHand(player);
                KaixaHenshinController.restoreMainHand(player);
                KabutoHenshinController.restoreMainHand(player);
                com.example.generichenshin.compat.krcsm.KrcsmCompatController.restoreMainHand(player);
                KuugaHenshinController.clear(id);
                IchigoHenshinController.clear(id);
                ZioHenshinController.clear(id);
                ZioKickController.clear(id);
                AgitoHenshinController.clear(id);
                DecadeHenshinController.clear(id);
                BladeHenshinController.clear(id);
                FaizHenshinController.clear(id);
                KaixaHenshinController.clear(id);
                KabutoHenshinController.clear(id);
                RyukiHenshinController.clear(id);
                com.example.generichenshin.amazon.AmazonHenshinController.clear(id);
                com.example.generichenshin.blacksun.BlackSunHenshinController.clear(id);
                com.example.generichenshin.service.MightyCombatService.clear(id);
                com.example.generichenshin.compat.krcsm.KrcsmCompatController.clear(id);
                if (player.level() instanceof ServerLevel sl) {
                    // The packet carries the player's entity id and goes to every player in the
                    // same dimension, not just the one who died.
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl,
                            new com.example.generichenshin.network.StopPlayerAnimationPacket(player.getId()));
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("HenshinService death cleanup failed: {}", t.toString());
        }
    }

    /**
     * Returns null when the action went ahead or nothing is to be reported, otherwise a message.
     * An equip lock returns null silently. Full armor worn leads to toggleArmor, which stores it.
     * A used belt with stored armor or a storage cycle also goes to toggleArmor. Everything else
     * takes the first-henshin path below.
     */
    public static Component transform(ServerPlayer player) {
        if (PenaltyService.isEquipLocked(player)) return null;
        if (!KrcCompat.ensureInit()) return Component.translatable("message.generic_henshin.no_krc");
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return Component.translatable("message.generic_henshin.no_belt");
        String serial = KrcCompat.ensureBeltSerial(feet);

        if (ArmorService.isWearingFullArmor(player, feet.getItem())) {
            GenericHenshinMod.LOGGER.info("[GH] transform: wearing-full -> toggleArmor(store), serial={}", serial);
            return toggleArmor(player, feet);
        }

        if (KrcCompat.isBeltUsed(feet)) {
            boolean hasStored = ArmorStorageService.hasStoredArmor(player, serial)
                    || ArmorStorageService.hasStorageCycle(feet);
            if (hasStored) {
                GenericHenshinMod.LOGGER.info("[GH] transform: used + stored/cycle -> toggleArmor, serial={}", serial);
                return toggleArmor(player, feet);
            }
            // 腰带已用但无备份 → first henshin 路径
        }
        // 未使用腰带 → first henshin 路径
        GenericHenshinMod.LOGGER.info("[GH] transform: first-henshin path (used={}, hasStored={}, hasCycle={}), serial={}",
                KrcCompat.isBeltUsed(feet), ArmorStorageService.hasStoredArmor(player, serial),
                ArmorStorageService.hasStorageCycle(feet), serial);

        // Every controller gets a chance to start its sequence with transforming=true. If any is
        // active afterwards, it owns the henshin and this method returns null without summoning
        // armor.
        playHenshinIfNeeded(player, true);
        com.example.generichenshin.compat.krcsm.KrcsmCompatController.tryHenshin(player, true);

        boolean anyActive = KuugaHenshinController.isActive(player.getUUID())
                || IchigoHenshinController.isActive(player.getUUID())
                || ZioHenshinController.isActive(player.getUUID());

        if (!anyActive) {
            boolean smActive = com.example.generichenshin.compat.krcsm.KrcsmCompatController.isActive(player.getUUID());
            anyActive = anyActive || AgitoHenshinController.isActive(player.getUUID())
                    || DecadeHenshinController.isActive(player.getUUID())
                    || BladeHenshinController.isActive(player.getUUID())
                    || FaizHenshinController.isActive(player.getUUID())
                || KaixaHenshinController.isActive(player.getUUID())
                || KabutoHenshinController.isActive(player.getUUID())
                || RyukiHenshinController.isActive(player.getUUID())
                    || com.example.generichenshin.amazon.AmazonHenshinController.isActive(player.getUUID())
                    || com.example.generichenshin.blacksun.BlackSunHenshinController.isActive(player.getUUID())
                    || smActive;
            if (anyActive) return null;
        } else {
            return null;
        }

        // The form is read before the armor is summoned. The weapons handed out below are for this
        // form.
        String fromForm = currentFormId(player, feet);
        // A failed summon returns its error before the belt's form slot is written or the belt is
        // marked used.
        Component err = ArmorService.summonArmor(player, feet.getItem());
        if (err != null) return err;

        try {
            // Writes the belt's default form item into its slot and flags the form for update. Any
            // failure here is only logged, so the henshin still completes.
            String defaultForm = defaultFormItemId(player, feet);
            if (defaultForm != null) {
                Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(defaultForm));
                if (it != null && KrcCompat.isFormChangeItem(it)) {
                    int slot = KrcCompat.getFormSlot(it);
                    KrcCompat.setFormItem(feet, it, slot);
                    KrcCompat.setUpdateForm(feet);
                    if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                        GenericHenshinMod.LOGGER.debug("HenshinService: 形态槽已写入 form={} slot={}", defaultForm, slot);
                    }
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("HenshinService: setFormItem on transform failed: {}", t.toString());
        }

        // Once the belt is marked used, later transform calls take the stored-armor branch
        // whenever storage or a cycle exists.
        KrcCompat.markBeltUsed(feet);
        WeaponService.giveFormWeapon(player, serial, fromForm);
        PenaltyService.maybePlayTransformLine(player);
        return null;
    }

    /**
     * Toggles the armor. When full armor is worn, it stores it and captures weapons, returning
     * null even if storing failed, since that error is only logged. Otherwise it may reset
     * controllers, lets them try a henshin with transforming=false, and if none takes over, it
     * summons stored armor or equips armor from the inventory.
     */
    private static Component toggleArmor(ServerPlayer player, ItemStack feet) {
        if (PenaltyService.isEquipLocked(player)) {
            GenericHenshinMod.LOGGER.info("[GH] toggleArmor: equip locked, return");
            return null;
        }

        if (ArmorService.isWearingFullArmor(player, feet.getItem())) {
            Component err = com.example.generichenshin.service.ArmorStorageService.storeWornArmor(player, feet.getItem());
            GenericHenshinMod.LOGGER.info("[GH] toggleArmor: wearing-full -> store, result={}", err == null ? "OK" : err.getString());
            String formId = currentFormId(player, feet);
            WeaponService.captureWeapon(player, KrcCompat.ensureBeltSerial(feet), formId);
            return null;
        }

        GenericHenshinMod.LOGGER.info("[GH] toggleArmor: NOT wearing full armor, belt={}",
                BuiltInRegistries.ITEM.getKey(feet.getItem()));

        // "stale" means stored armor exists for this serial even though none is worn.
        // "activeReset" means a controller is still active from an earlier henshin. Either one
        // gives back the held items and clears every controller, so tryHenshin below starts fresh.
        String preSerial = KrcCompat.ensureBeltSerial(feet);
        boolean stale = preSerial != null && com.example.generichenshin.service.ArmorStorageService.hasStoredArmor(player, preSerial);
        boolean activeReset = preSerial != null && anyControllerActive(player.getUUID());
        if (stale || activeReset) {
            UUID id = player.getUUID();
            DecadeHenshinController.restoreMainHand(player);
            BladeHenshinController.restoreMainHand(player);
            FaizHenshinController.restoreMainHand(player);
            KaixaHenshinController.restoreMainHand(player);
            KabutoHenshinController.restoreMainHand(player);
            com.example.generichenshin.compat.krcsm.KrcsmCompatController.restoreMainHand(player);
            IchigoHenshinController.clear(id);
            ZioHenshinController.clear(id);
            KuugaHenshinController.clear(id);
            AgitoHenshinController.clear(id);
            DecadeHenshinController.clear(id);
            BladeHenshinController.clear(id);
            FaizHenshinController.clear(id);
            KaixaHenshinController.clear(id);
            KabutoHenshinController.clear(id);
            RyukiHenshinController.clear(id);
            com.example.generichenshin.amazon.AmazonHenshinController.clear(id);
            com.example.generichenshin.blacksun.BlackSunHenshinController.clear(id);
            com.example.generichenshin.compat.krcsm.KrcsmCompatController.clear(id);
            if (stale) {
                GenericHenshinMod.LOGGER.info("[GH] toggleArmor: reset active before summon, serial={}", preSerial);
            } else {
                player.displayClientMessage(Component.literal("需要准备新的盔甲"), true);
                GenericHenshinMod.LOGGER.info("[GH] toggleArmor: reset stale active, re-transform, serial={}", preSerial);
            }
        }

        // transforming=false tells the controllers this is a re-equip, not a first henshin.
        playHenshinIfNeeded(player, false);
        com.example.generichenshin.compat.krcsm.KrcsmCompatController.tryHenshin(player, false);

        boolean anyActive = KuugaHenshinController.isActive(player.getUUID())
                || IchigoHenshinController.isActive(player.getUUID())
                || ZioHenshinController.isActive(player.getUUID());

        if (!anyActive) {
            boolean smActive = com.example.generichenshin.compat.krcsm.KrcsmCompatController.isActive(player.getUUID());
            anyActive = anyActive || AgitoHenshinController.isActive(player.getUUID())
                    || DecadeHenshinController.isActive(player.getUUID())
                    || BladeHenshinController.isActive(player.getUUID())
                    || FaizHenshinController.isActive(player.getUUID())
                || KaixaHenshinController.isActive(player.getUUID())
                || KabutoHenshinController.isActive(player.getUUID())
                || RyukiHenshinController.isActive(player.getUUID())
                    || com.example.generichenshin.amazon.AmazonHenshinController.isActive(player.getUUID())
                    || com.example.generichenshin.blacksun.BlackSunHenshinController.isActive(player.getUUID())
                    || smActive;
        }

        // Reached only when no controller took over. Stored armor for this serial is summoned
        // first.
        if (!anyActive) {
            String serial = KrcCompat.ensureBeltSerial(feet);
            if (com.example.generichenshin.service.ArmorStorageService.hasStoredArmor(player, serial)) {
                Component err = com.example.generichenshin.service.ArmorStorageService.summonStoredArmor(player, feet.getItem());
                GenericHenshinMod.LOGGER.info("[GH] toggleArmor: no-armor + stored -> summon, result={}", err == null ? "OK" : err.getString());
                if (err == null) {
                    String formId = currentFormId(player, feet);
                    WeaponService.giveFormWeapon(player, serial, formId);
                    PenaltyService.maybePlayTransformLine(player);
                    return null;
                }
                // If summoning stored armor fails, it falls back to equipping from the inventory.
                return equipFromInventoryWithMessage(player, feet);
            }
            GenericHenshinMod.LOGGER.info("[GH] toggleArmor: no-armor + no-stored -> quick-equip/missing");
            return equipFromInventoryWithMessage(player, feet);
        }
        // A controller is active and owns the sequence, so there is nothing to report.
        return null;
    }

    /**
     * Replaces any error from the inventory equip with the generic missing-full-armor message. On
     * success it gives the current form's weapons and may play the transform line.
     */
    private static Component equipFromInventoryWithMessage(ServerPlayer player, ItemStack feet) {
        Component quickFail = ArmorService.equipFromInventory(player, feet.getItem());
        if (quickFail != null) {
            return Component.translatable("message.generic_henshin.missing_full_armor");
        }
        String formId = currentFormId(player, feet);
        WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(feet), formId);
        PenaltyService.maybePlayTransformLine(player);
        return null;
    }

    /**
     * Switches the belt to formId. An equip lock, or a null or empty id, returns null with no
     * action. ResourceLocation.parse throws on an id with invalid syntax, and that is not caught
     * here. The target must be a form-change item, otherwise the no-forms message is returned.
     */
    public static Component switchToForm(ServerPlayer player, ItemStack feet, String formId) {
        if (PenaltyService.isEquipLocked(player)) return null;
        if (formId == null || formId.isEmpty()) return null;
        Item target = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
        if (target == null || !KrcCompat.isFormChangeItem(target)) {
            GenericHenshinMod.LOGGER.warn("Cannot switch: form item not found/valid: {}", formId);
            return Component.translatable("message.generic_henshin.no_forms");
        }
        // The old form is captured before the slot is rewritten, so the weapon swap knows which
        // form it is leaving.
        String from = currentFormId(player, feet);

        // The full armor must be equipped from the inventory first. An error aborts before the
        // belt is touched.
        Component equipError = ArmorService.equipFromInventoryChecked(player, feet.getItem());
        if (equipError != null) return equipError;

        int slot = KrcCompat.getFormSlot(target);
        KrcCompat.setFormItem(feet, target, slot);
        KrcCompat.setUpdateForm(feet);

        KrcCompat.removeFormLock(player);

        WeaponService.swapWeaponsForForm(player, KrcCompat.ensureBeltSerial(feet), from, formId);
        HenshinConfig.setLastForm(player.getUUID(), KrcCompat.ensureBeltSerial(feet), formId);

        // The timestamp is stored only after a successful switch, and only cycleForm checks it.
        lastSwitchTick.put(player.getUUID(), player.level().getGameTime());
        sendFormList(player);
        return null;
    }

    /**
     * Moves to the next entry in availableForms, wrapping at the end. Examples with forms [A,B,C]:
     * current C (index 2) gives (2+1)%3=0, so A. A current form not in the list is treated as
     * index 0, so B. The cooldown is checked before anything changes.
     */
    public static Component cycleForm(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) return Component.translatable("message.generic_henshin.no_krc");
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return Component.translatable("message.generic_henshin.no_belt");
        }

        Component warn = switchCooldownCheck(player);
        if (warn != null) return warn;

        // The form lock is removed even when no forms turn out to be available.
        KrcCompat.removeFormLock(player);

        List<String> forms = availableForms(player, feet);
        if (forms.isEmpty()) return Component.translatable("message.generic_henshin.no_forms");

        String cur = currentFormId(player, feet);
        int index = forms.indexOf(cur);
        if (index < 0) index = 0;
        String next = forms.get((index + 1) % forms.size());
        return switchToForm(player, feet, next);
    }

    /**
     * Sends nothing when KrcCompat cannot initialise. Without a belt it sends an empty list and a
     * null current form so the client clears its list.
     */
    public static void sendFormList(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) return;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new FormListSyncPacket(new ArrayList<>(), null));
            return;
        }
        List<String> forms = availableForms(player, feet);
        String current = currentFormId(player, feet);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new FormListSyncPacket(forms, current));
    }

    /**
     * Switches only to ids that availableForms currently offers. A rejected id and a switch that
     * returns an error both send the same failure packet. A missing belt returns without any
     * reply.
     */
    public static void handleSwitchRequest(ServerPlayer player, String formId) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (!KrcCompat.ensureInit() || feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return;
        }
        List<String> forms = availableForms(player, feet);
        if (!forms.contains(formId)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new FormSwitchResultPacket(false, "切换失败，保持原状"));
            return;
        }
        Component result = switchToForm(player, feet, formId);
        if (result != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new FormSwitchResultPacket(false, "切换失败，保持原状"));
            return;
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new FormSwitchResultPacket(true, ""));
    }

    /**
     * Forgets a remembered form. The belt's base forms cannot be deleted, and an id that is not
     * remembered is refused. If the forgotten form was the current one, the belt moves to the
     * first remaining available form, or to the default form when none remain. The list is resent
     * afterwards.
     */
    public static void handleFormDelete(ServerPlayer player, String formId) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (!KrcCompat.ensureInit() || feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return;
        }
        List<String> baseForms = KrcCompat.getBeltBaseFormIds(feet.getItem());
        if (baseForms != null && baseForms.contains(formId)) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.form_delete_base"), true);
            return;
        }
        if (!HenshinConfig.rememberedForms(player.getUUID()).contains(formId)) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.form_delete_missing"), true);
            return;
        }
        HenshinConfig.forgetForm(player.getUUID(), formId);
        String cur = currentFormId(player, feet);
        if (formId.equals(cur)) {
            // availableForms lists base forms first, so this is the first base form whenever the
            // belt has any.
            List<String> remaining = availableForms(player, feet);
            if (!remaining.isEmpty()) {
                switchToForm(player, feet, remaining.get(0));
            } else {
                String baseId = defaultFormItemId(player, feet);
                if (baseId != null) {
                    switchToForm(player, feet, baseId);
                }
            }
        }
        sendFormList(player);
        player.displayClientMessage(Component.translatable("message.generic_henshin.form_deleted", formName(formId)), true);
    }

    /**
     * Returns null for a null or air default, an unregistered item, or any exception.
     */
    private static String defaultFormItemId(ServerPlayer player, ItemStack feet) {
        try {
            Item def = KrcCompat.getDefaultFormItem(feet);
            if (def == null || def == Items.AIR) return null;
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(def);
            return key == null ? null : key.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Example with a cooldown of 20: a last switch at tick 100 and now tick 115 gives 15 < 20, so
     * the warning is returned. From tick 120 the switch is allowed. A player with no entry is
     * never blocked.
     */
    private static Component switchCooldownCheck(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long lastTick = lastSwitchTick.get(player.getUUID());
        long cooldown = HenshinConfig.getSwitchCooldownTicks();
        if (lastTick != null && now - lastTick < cooldown) {
            return Component.translatable("message.generic_henshin.switch_cooldown");
        }
        return null;
    }

    /**
     * Interprets WeaponService's result for the current form. CLEARED_MARK means the saved set was
     * cleared, an empty string means no weapon was held, and any other text is shown as the
     * description of what was saved.
     */
    public static Component saveWeapons(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) return Component.translatable("message.generic_henshin.no_krc");
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        String formId = currentFormId(player, feet);
        String result = WeaponService.saveCurrentFormWeapons(player, KrcCompat.ensureBeltSerial(feet), formId);
        if (WeaponService.CLEARED_MARK.equals(result)) {
            return Component.translatable("message.generic_henshin.weapon_cleared", formName(formId));
        }
        if (result.isEmpty()) {
            return Component.translatable("message.generic_henshin.no_weapon_held");
        }
        return Component.translatable("message.generic_henshin.weapon_saved", formName(formId), result);
    }


    /**
     * Without a belt it lists all remembered forms, unfiltered. With a belt it lists the same
     * forms the switch paths accept. Each form adds a new line to the header.
     */
    public static Component listForms(ServerPlayer player) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        List<String> forms;
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            forms = new ArrayList<>(HenshinConfig.rememberedForms(player.getUUID()));
        } else {
            forms = availableForms(player, feet);
        }
        if (forms.isEmpty()) return Component.translatable("message.generic_henshin.no_forms");
        MutableComponent header = Component.translatable("message.generic_henshin.form_list_header", forms.size());
        for (String formId : forms) {
            header = header.copy()
                    .append("\n")
                    .append(Component.translatable("message.generic_henshin.form_list_entry", formName(formId)));
        }
        return header;
    }

    /**
     * Builds the list in this order: the belt's base forms, then remembered forms compatible with
     * the belt, then the rider's hyper form. LinkedHashSet drops duplicates and keeps the first
     * position. Example: base [A,B] and remembered [B,C] give [A,B,C].
     */
    private static List<String> availableForms(ServerPlayer player, ItemStack feet) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (!(feet.getItem() instanceof AirItem)) {
            set.addAll(KrcCompat.getBeltBaseFormIds(feet.getItem()));
        }
        for (String f : HenshinConfig.rememberedForms(player.getUUID())) {
            if (f != null && !f.isEmpty()) {
                // Each remembered id is parsed here, so an id with invalid syntax makes
                // ResourceLocation.parse throw.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(f));
                if (item != null && KrcCompat.isCompatibleForm(item, feet.getItem())) {
                    set.add(f);
                }
            }
        }
        if (!(feet.getItem() instanceof AirItem)) {
            String rider = KrcCompat.getRiderName(feet.getItem());
            if (rider != null) {
                String hyper = hyperFormIdForRider(rider);
                if (hyper != null) set.add(hyper);
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Matches substrings of the lowercased rider name. gatack and dark_kabuto are tested before
     * kabuto, because dark_kabuto also contains kabuto. Example: Dark_Kabuto becomes dark_kabuto,
     * which gives the dark hyper id.
     */
    public static String hyperFormIdForRider(String rider) {
        if (rider == null) return null;
        String v = rider.toLowerCase();
        String hyper = null;
        if (v.contains("gatack")) hyper = "kamenridercraft:gatack_hyper_zecter";
        else if (v.contains("dark_kabuto")) hyper = "kamenridercraft:dark_hyper_zecter";
        else if (v.contains("kabuto")) hyper = "kamenridercraft:hyper_zecter";
        if (hyper == null) return null;
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(hyper)) != null ? hyper : null;
    }

    /**
     * Ids that are not hyper forms come back unchanged. A hyper id is replaced by this rider's own
     * hyper id when there is one. Example: a gatack hyper id with rider kabuto becomes the plain
     * hyper_zecter id.
     */
    public static String mapHyperFormToRider(String rider, String formId) {
        if (formId == null) return null;
        boolean isHyper = formId.contains("_hyper") || "kamenridercraft:hyper_zecter".equals(formId);
        if (!isHyper) return formId;
        String hyper = hyperFormIdForRider(rider);
        return hyper != null ? hyper : formId;
    }

    /**
     * Resolves the form in this order: the last form stored for this belt's serial, otherwise the
     * player's shared last form mapped to this belt's rider. That result is kept only if it is
     * still a form-change item. Otherwise it returns the belt's first base form, or null when
     * there is none.
     */
    private static String currentFormId(ServerPlayer player, ItemStack feet) {
        String last = HenshinConfig.lastForm(player.getUUID(), KrcCompat.ensureBeltSerial(feet));
        if (last == null) {
            String global = HenshinConfig.lastFormShared(player.getUUID());
            if (global != null) {
                String rider = KrcCompat.getRiderName(feet.getItem());
                last = mapHyperFormToRider(rider, global);
            }
        }
        if (last != null) {
            Item form = BuiltInRegistries.ITEM.get(ResourceLocation.parse(last));
            if (form != null && KrcCompat.isFormChangeItem(form)) return last;
        }
        List<String> baseForms = (feet.getItem() instanceof AirItem)
                ? Collections.emptyList()
                : KrcCompat.getBeltBaseFormIds(feet.getItem());
        return baseForms.isEmpty() ? null : baseForms.get(0);
    }

    /**
     * Uses the item's translated name, the raw id when no item is found, and "?" for null.
     */
    private static Component formName(String formId) {
        if (formId == null) return Component.literal("?");
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
        return item != null ? Component.translatable(item.getDescriptionId()) : Component.literal(formId);
    }

    /**
     * Gives each controller its own try block so that one failure does not stop the rest. The flag
     * is true from transform and false from toggleArmor. Callers check isActive afterwards to see
     * whether any controller took over.
     */
    private static void playHenshinIfNeeded(ServerPlayer player, boolean transforming) {
        try {
            IchigoHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(ichigo) failed: {}", t.toString());
        }
        try {
            ZioHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(zio) failed: {}", t.toString());
        }
        try {
            KuugaHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kuuga) failed: {}", t.toString());
        }
        try {
            AgitoHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(agito) failed: {}", t.toString());
        }
        try {
            DecadeHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(decade) failed: {}", t.toString());
        }
        try {
            BladeHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(blade) failed: {}", t.toString());
        }
        try {
            FaizHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(faiz) failed: {}", t.toString());
        }
        try {
            KaixaHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kaixa) failed: {}", t.toString());
        }
        try {
            KabutoHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kabuto) failed: {}", t.toString());
        }
        try {
            RyukiHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(ryuki) failed: {}", t.toString());
        }
        try {
            com.example.generichenshin.amazon.AmazonHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(amazon_alpha) failed: {}", t.toString());
        }
        try {
            com.example.generichenshin.blacksun.BlackSunHenshinController.tryHenshin(player, transforming);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(black_sun) failed: {}", t.toString());
        }
    }

    /**
     * Returns true when any of the thirteen controllers, the KrcsmCompatController included,
     * reports the player as active.
     */
    private static boolean anyControllerActive(UUID uuid) {
        return IchigoHenshinController.isActive(uuid)
                || ZioHenshinController.isActive(uuid)
                || KuugaHenshinController.isActive(uuid)
                || AgitoHenshinController.isActive(uuid)
                || DecadeHenshinController.isActive(uuid)
                || BladeHenshinController.isActive(uuid)
                || FaizHenshinController.isActive(uuid)
                || KaixaHenshinController.isActive(uuid)
                || KabutoHenshinController.isActive(uuid)
                || RyukiHenshinController.isActive(uuid)
                || com.example.generichenshin.amazon.AmazonHenshinController.isActive(uuid)
                || com.example.generichenshin.blacksun.BlackSunHenshinController.isActive(uuid)
                || com.example.generichenshin.compat.krcsm.KrcsmCompatController.isActive(uuid);
    }

    /**
     * On a death respawn only, copies the armor-storage compound from the old player's persistent
     * data to the new one, so stored armor is not lost. copy() keeps the new entity from sharing
     * the tag with the old one.
     */
    @SubscribeEvent
    public static void onPlayerClone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        CompoundTag originalData = event.getOriginal().getPersistentData();
        if (originalData.contains(ArmorStorageService.STORAGE_ROOT)) {
            CompoundTag stored = originalData.getCompound(ArmorStorageService.STORAGE_ROOT).copy();
            event.getEntity().getPersistentData().put(ArmorStorageService.STORAGE_ROOT, stored);
            GenericHenshinMod.LOGGER.info("[GH] playerClone: storage kept across death, entries={}", stored.size());
        }
    }

}
