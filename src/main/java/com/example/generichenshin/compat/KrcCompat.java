/*
 * Bridges to the KRC mod's rider driver and form-change items, its ability calls, attachments,
 * attributes and effects, mostly by reflection. ensureInit() runs init() once, which resolves
 * classes, method handles, fields and effect holders by name. Each reflective accessor calls
 * ensureInit() and checks its own handle or field for null, falling back to null, false, 0, 1 or
 * -1 on any failure. Belt armor and base-form ids are cached per Item, and the skill-ability name
 * set is built once by scanning AbilityUtil bytecode with ASM. Other methods read and write this
 * mod's own keys in a stack's custom-data tag to mark summoned weapons, used belts and belt
 * serials.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.kelco.kamenridercraft.abilities.AbilityUtil;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class KrcCompat {
    /**
     * UUIDs of entities whose ability-meter base value ensureAbilityMeter has already raised once.
     * Removing a UUID through resetMeterInitialized lets the next ensureAbilityMeter call raise it
     * again.
     */
    private static final Set<UUID> METER_INITIALIZED = ConcurrentHashMap.newKeySet();
    public static void resetMeterInitialized(UUID uuid) {
        if (uuid != null) METER_INITIALIZED.remove(uuid);
    }

    private KrcCompat() { }

    /**
     * Only probes whether the core class can be loaded, without running init(). Catching Throwable
     * also covers linkage errors, not just ClassNotFoundException.
     */
    public static boolean quickCheck() {
        try { Class.forName("com.kelco.kamenridercraft.KamenRiderCraftCore"); return true; }
        catch (Throwable t) { return false; }
    }

    private static volatile boolean initialized = false;
    private static volatile boolean initOk = false;
    /**
     * Stays empty unless init() threw. It is written under the class lock before the volatile
     * write to initialized, so readers that went through ensureInit() see the stored text.
     */
    private static String initError = "";

    /**
     * One-time initialisation. initialized is set once init() has run, so another thread waits on
     * the lock until then, and a failed init is never retried: every later call returns false.
     * diagnose() then shows the stored initError.
     */
    public static boolean ensureInit() {
        if (initialized) return initOk;
        synchronized (KrcCompat.class) {
            if (initialized) return initOk;
            try {
                init();
                initOk = true;
            } catch (Throwable t) {
                initError = t.getClass().getSimpleName() + ": " + t.getMessage();
                GenericHenshinMod.LOGGER.warn("KRC compat init failed: {}", initError);
            }
            // Set on both outcomes so a failed init is not retried. It is written after initOk so
            // the unsynchronized read above sees a final initOk.
            initialized = true;
            return initOk;
        }
    }

    /**
     * Both class references are non-null whenever ensureInit() returns true, because only their
     * lookups can make init() throw. The members below are resolved individually and stay null if
     * their own lookup failed.
     */
    private static Class<?> riderDriverClass;
    private static Class<?> riderFormChangeClass;

    private static MethodHandle getFormItemHandle;
    private static MethodHandle setFormItemHandle;
    private static MethodHandle setUpdateFormHandle;
    private static MethodHandle resetFormItemHandle;
    private static MethodHandle isCompatibleHandle;

    private static Field helmetField;
    private static Field chestplateField;
    private static Field leggingsField;
    private static Field baseFormItemField;
    private static Field armorFormItemField;
    private static Field extraBaseFormItemField;
    private static Field numBaseFormItemsField;

    private static Field riderNameField;
    private static Field formSlotField;
    private static MethodHandle genericRiderKickHandle;
    private static MethodHandle genericRiderPunchHandle;
    private static MethodHandle detectHitHandle;
    private static MethodHandle calculateAbilityHandle;
    private static Supplier<AttachmentType<Integer>> abilityTickSupplier;
    private static Supplier<AttachmentType<Integer>> abilityCooldownSupplier;
    private static Supplier<AttachmentType<String>> usedAbilitySupplier;
    private static Field abilityMeterField;
    private static Field maxAbilityMeterField;
    private static Field formLockField;
    private static Field formTimeoutField;
    private static Holder<MobEffect> formLockEffect;
    private static Holder<MobEffect> formTimeoutEffect;
    private static Field flyingField;
    private static Field glideField;
    private static Holder<MobEffect> flyingEffect;
    private static Holder<MobEffect> glideEffect;

    /**
     * Only the two Class.forName calls at the top can abort init and mark it failed. Every other
     * lookup is wrapped in safe(), so a partial match still yields initOk true with some handles
     * left null.
     */
    private static void init() throws ClassNotFoundException {
        riderDriverClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderDriverItem");
        riderFormChangeClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");
        MethodHandles.Lookup lookup = MethodHandles.lookup();

        safe(() -> getFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("getFormItem", ItemStack.class, int.class)));
        safe(() -> setFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("setFormItem", ItemStack.class, Item.class, int.class)));
        safe(() -> setUpdateFormHandle = lookup.unreflect(riderDriverClass.getMethod("setUpdateForm", ItemStack.class)));
        safe(() -> resetFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("resetFormItem", ItemStack.class)));
        safe(() -> isCompatibleHandle = lookup.unreflect(riderFormChangeClass.getMethod("isCompatible", riderDriverClass)));

        safe(() -> helmetField = riderDriverClass.getField("helmet"));
        safe(() -> chestplateField = riderDriverClass.getField("chestplate"));
        safe(() -> leggingsField = riderDriverClass.getField("leggings"));
        safe(() -> baseFormItemField = riderDriverClass.getField("baseFormItem"));
        safe(() -> armorFormItemField = riderDriverClass.getField("armorFormItem"));
        // getField only finds public members, inherited ones included. This private field needs
        // getDeclaredField plus setAccessible, and it is found only if declared on RiderDriverItem
        // itself.
        safe(() -> { extraBaseFormItemField = riderDriverClass.getDeclaredField("extraBaseFormItem"); extraBaseFormItemField.setAccessible(true); });
        safe(() -> numBaseFormItemsField = riderDriverClass.getField("numBaseFormItems"));
        safe(() -> riderNameField = riderDriverClass.getField("riderName"));
        safe(() -> { formSlotField = riderFormChangeClass.getDeclaredField("slot"); formSlotField.setAccessible(true); });

        safe(() -> genericRiderKickHandle = lookup.unreflect(Class.forName("com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks").getMethod("genericRiderKick", LivingEntity.class)));
        safe(() -> genericRiderPunchHandle = lookup.unreflect(Class.forName("com.kelco.kamenridercraft.abilities.punches.GenericRiderPunches").getMethod("genericRiderPunch", LivingEntity.class)));
        safe(() -> detectHitHandle = lookup.unreflect(Class.forName("com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection").getMethod("detectHit", LivingEntity.class)));
        safe(() -> calculateAbilityHandle = lookup.unreflect(Class.forName("com.kelco.kamenridercraft.abilities.AbilityUtil").getMethod("calculateAbility", LivingEntity.class, String.class)));

        // The static field holds a Supplier read once with get(null). The generic cast is
        // unchecked, so a mismatch would only surface when the attachment is used.
        safe(() -> abilityTickSupplier = (Supplier<AttachmentType<Integer>>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes").getField("ABILITY_TICK").get(null));
        safe(() -> abilityCooldownSupplier = (Supplier<AttachmentType<Integer>>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes").getField("ABILITY_COOLDOWN").get(null));
        safe(() -> usedAbilitySupplier = (Supplier<AttachmentType<String>>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes").getField("USED_ABILITY").get(null));

        safe(() -> abilityMeterField = Class.forName("com.kelco.kamenridercraft.world.attribute.Attributes").getField("ABILITY_METER"));
        safe(() -> maxAbilityMeterField = Class.forName("com.kelco.kamenridercraft.world.attribute.Attributes").getField("MAX_ABILITY_METER"));

        // The effect Holder is read once here and kept, so later checks compare against this same
        // holder instance.
        safe(() -> { formLockField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FORM_LOCK"); formLockEffect = (Holder<MobEffect>) formLockField.get(null); });
        safe(() -> { formTimeoutField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FORM_TIMEOUT"); formTimeoutEffect = (Holder<MobEffect>) formTimeoutField.get(null); });

        safe(() -> { flyingField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FLYING"); flyingEffect = (Holder<MobEffect>) flyingField.get(null); });
        safe(() -> { glideField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("GLIDE"); glideEffect = (Holder<MobEffect>) glideField.get(null); });
    }

    @FunctionalInterface private interface ReflectiveAction { void run() throws Throwable; }

    /**
     * Swallows any failure of one lookup and logs it at debug level, so the remaining lookups in
     * init() still run.
     */
    private static void safe(ReflectiveAction a) {
        try { a.run(); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.debug("KRC compat partial failure: {}", t.toString()); }
    }

    public static boolean isBelt(Item item) {
        // ensureInit() is evaluated before riderDriverClass is touched. When it returns true, that
        // class reference is guaranteed non-null.
        return item != null && ensureInit() && riderDriverClass.isInstance(item);
    }

    public static boolean isFormChangeItem(Item item) {
        return item != null && ensureInit() && riderFormChangeClass.isInstance(item);
    }

    /**
     * A player counts as transformed only when the feet slot holds a driver and the head, chest
     * and legs slots hold exactly the three armor items that driver's fields name. For example, a
     * driver whose helmet field is item H fails the check if the head slot holds any other item,
     * even a similar one.
     */
    public static boolean isTransformed(Player player) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !isBelt(feet.getItem())) return false;
        Item h = getBeltHelmet(feet.getItem()), c = getBeltChestplate(feet.getItem()), l = getBeltLeggings(feet.getItem());
        if (h == null || c == null || l == null) return false;
        ItemStack he = player.getItemBySlot(EquipmentSlot.HEAD), ce = player.getItemBySlot(EquipmentSlot.CHEST), le = player.getItemBySlot(EquipmentSlot.LEGS);
        return !he.isEmpty() && he.getItem() == h && !ce.isEmpty() && ce.getItem() == c && !le.isEmpty() && le.getItem() == l;
    }

    @Nullable
    public static Item getBeltHelmet(Item belt) { return beltArmor(belt)[0]; }

    @Nullable
    public static Item getBeltChestplate(Item belt) { return beltArmor(belt)[1]; }

    @Nullable
    public static Item getBeltLeggings(Item belt) { return beltArmor(belt)[2]; }

    /**
     * Results are cached per Item instance, including null entries, so a field that read as null
     * stays null for that belt. Index 0 is the helmet, 1 the chestplate and 2 the leggings.
     * Concurrent first calls may both compute, but they store identical contents.
     */
    private static Item[] beltArmor(Item belt) {
        if (belt == null) return new Item[]{null, null, null};
        Item[] cached = beltArmorCache.get(belt);
        if (cached != null) return cached;
        Item[] res = {
            readItemField(belt, helmetField),
            readItemField(belt, chestplateField),
            readItemField(belt, leggingsField)
        };
        beltArmorCache.put(belt, res);
        return res;
    }

    private static final Map<Item, Item[]> beltArmorCache = new ConcurrentHashMap<>();

    @Nullable
    private static Item readItemField(Item belt, @Nullable Field f) {
        // A value that is not an Item, or any reflective failure, is reported as null rather than
        // thrown.
        if (!ensureInit() || f == null || belt == null) return null;
        try {
            Object v = f.get(belt);
            return v instanceof Item ? (Item) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    public static Item getFormItem(ItemStack belt, int slot) {
        // invoke adapts argument and return types at call time. A result that is not an Item fails
        // the cast inside the try and yields null.
        if (!ensureInit() || getFormItemHandle == null || belt == null || belt.isEmpty()) return null;
        try {
            return (Item) getFormItemHandle.invoke(belt, slot);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Item getDefaultFormItem(ItemStack belt) {
        if (!ensureInit() || baseFormItemField == null || belt.isEmpty()) return null;
        try {
            Object v = baseFormItemField.get(belt.getItem());
            return v instanceof Item ? (Item) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean setFormItem(ItemStack belt, Item formItem, int slot) {
        if (!ensureInit() || setFormItemHandle == null) return false;
        try {
            setFormItemHandle.invoke(belt, formItem, slot);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("setFormItem failed: {}", t.toString());
            return false;
        }
    }

    public static boolean setUpdateForm(ItemStack belt) {
        if (!ensureInit() || setUpdateFormHandle == null) return false;
        try {
            setUpdateFormHandle.invoke(belt);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the int field "slot" declared on the form-change class from the given item. If the
     * item is not of that class, getInt throws and the method returns 1, the same as when
     * reflection is unavailable.
     */
    public static int getFormSlot(Item beltItem) {
        if (!ensureInit() || formSlotField == null || beltItem == null) return 1;
        try {
            return formSlotField.getInt(beltItem);
        } catch (Throwable t) {
            return 1;
        }
    }

    @Nullable
    public static String getFormItemId(ItemStack belt, int slot) {
        Item formItem = getFormItem(belt, slot);
        if (formItem == null) return null;
        // Converts the form item to its registry key string in namespace:path form, or null if no
        // key is found.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(formItem);
        return id == null ? null : id.toString();
    }

    public static boolean isCompatibleForm(Item formItem, Item belt) {
        if (!ensureInit() || isCompatibleHandle == null || belt == null || formItem == null) return false;
        try {
            // The form item is the receiver of isCompatible. A null or non-Boolean result counts
            // as incompatible.
            return Boolean.TRUE.equals(isCompatibleHandle.invoke(formItem, belt));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Gathers ids in order: base form item, armor form item, then each Item in the extra list,
     * with duplicates dropped by addItemId. For example, base A, armor A and extras [B, A] give
     * [A, B]. If a field handle is null, the thrown exception is caught, logged, and the ids
     * gathered so far are returned.
     */
    public static List<String> computeBeltBaseFormIds(Item beltItem) {
        List<String> ids = new ArrayList<>();
        if (!ensureInit() || beltItem == null) return ids;
        try {
            Object base = baseFormItemField.get(beltItem);
            if (base instanceof Item) addItemId(ids, (Item) base);
            Object armor = armorFormItemField.get(beltItem);
            if (armor instanceof Item) addItemId(ids, (Item) armor);
            Object extra = extraBaseFormItemField.get(beltItem);
            if (extra instanceof List<?>) {
                for (Object o : (List<?>) extra) {
                    if (!(o instanceof Item)) continue;
                    addItemId(ids, (Item) o);
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("getBeltBaseFormIds failed: {}", t.toString());
        }
        return ids;
    }

    /**
     * Keeps first-seen order and skips an id already in the list. The linear contains check is
     * cheap because the list holds only a few forms.
     */
    private static void addItemId(List<String> out, Item item) {
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item);
        if (rl != null && !out.contains(rl.toString())) out.add(rl.toString());
    }

    @Nullable
    public static String getRiderName(Item belt) {
        if (!ensureInit() || belt == null) return null;
        try {
            // A value that is not a String fails the cast and returns null through the catch.
            return (String) riderNameField.get(belt);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True means only that the reflective call returned without throwing, not that any ability
     * actually fired. The same holds for the three tick methods below.
     */
    public static boolean triggerAbility(LivingEntity entity, String abilityName) {
        if (!ensureInit() || calculateAbilityHandle == null) return false;
        try {
            calculateAbilityHandle.invoke(entity, abilityName);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean tickKick(LivingEntity entity) {
        if (!ensureInit() || genericRiderKickHandle == null) return false;
        try {
            genericRiderKickHandle.invoke(entity);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean tickPunch(LivingEntity entity) {
        if (!ensureInit() || genericRiderPunchHandle == null) return false;
        try {
            genericRiderPunchHandle.invoke(entity);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean tickHitDetection(LivingEntity entity) {
        if (!ensureInit() || detectHitHandle == null) return false;
        try {
            detectHitHandle.invoke(entity);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * -1 separates "meter unavailable or attribute missing on this entity" from a genuine value of
     * 0. The attribute holder is re-read from the static field on every call.
     */
    public static double getAbilityMeter(LivingEntity entity) {
        if (!ensureInit() || abilityMeterField == null) return -1;
        try {
            Holder<Attribute> attr = (Holder<Attribute>) abilityMeterField.get(null);
            AttributeInstance inst = entity.getAttribute(attr);
            return inst == null ? -1 : inst.getValue();
        } catch (Throwable t) {
            return -1;
        }
    }

    public static double getMaxAbilityMeter(LivingEntity entity) {
        if (!ensureInit() || maxAbilityMeterField == null) return -1;
        try {
            Holder<Attribute> attr = (Holder<Attribute>) maxAbilityMeterField.get(null);
            AttributeInstance inst = entity.getAttribute(attr);
            return inst == null ? -1 : inst.getValue();
        } catch (Throwable t) {
            return -1;
        }
    }

    @Nullable
    public static Holder<Attribute> getAbilityMeterAttribute() {
        if (!ensureInit() || abilityMeterField == null) return null;
        try {
            return (Holder<Attribute>) abilityMeterField.get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Holder<MobEffect> getFlyingEffect() { return ensureInit() ? flyingEffect : null; }
    public static Holder<MobEffect> getGlideEffect() { return ensureInit() ? glideEffect : null; }
    public static boolean isFlyingEffect(MobEffectInstance instance) {
        return ensureInit() && instance != null && flyingEffect != null && instance.is(flyingEffect);
    }
    public static boolean isGlideEffect(MobEffectInstance instance) {
        return ensureInit() && instance != null && glideEffect != null && instance.is(glideEffect);
    }

    /**
     * Makes sure the entity has an ability-meter attribute instance, then raises its base value
     * once per entity UUID. Returns false when the attribute is unresolved, the entity is null, or
     * anything in the reflective map access fails.
     */
    public static boolean ensureAbilityMeter(LivingEntity entity) {
        Holder<Attribute> attr = getAbilityMeterAttribute();
        if (attr == null || entity == null) return false;
        try {
            AttributeInstance inst = entity.getAttribute(attr);
            if (inst == null) {
                // The entity lacks the attribute, so insert an instance directly into the attribute map
                java.lang.reflect.Field f = AttributeMap.class.getDeclaredField("attributes");
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<Holder<Attribute>, AttributeInstance> map =
                    (Map<Holder<Attribute>, AttributeInstance>) f.get(entity.getAttributes());
                inst = map.get(attr);
                if (inst == null) {
                    // The no-op callback means that marking this instance dirty notifies nothing.
                    inst = new AttributeInstance(attr, a -> { });
                    map.put(attr, inst);
                }
            }
            // A floor, applied only on the first call per UUID. A base of 120 becomes 300, while
            // 450 stays 450. A meter later drained below 300 is not refilled until
            // resetMeterInitialized removes the UUID.
            if (!METER_INITIALIZED.contains(entity.getUUID())) {
                if (inst.getBaseValue() < 300) {
                    inst.setBaseValue(300);
                }
                METER_INITIALIZED.add(entity.getUUID());
            }
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("ensureAbilityMeter failed: {}", t.toString());
            return false;
        }
    }

    public static int getAbilityTick(LivingEntity entity) {
        return readIntAttachment(entity, abilityTickSupplier);
    }

    public static int getAbilityCooldown(LivingEntity entity) {
        return readIntAttachment(entity, abilityCooldownSupplier);
    }

    public static boolean setAbilityCooldown(LivingEntity entity, int value) {
        if (!ensureInit() || entity == null || abilityCooldownSupplier == null) return false;
        try {
            // Uses the NeoForge attachment holder's supplier overload, so the AttachmentType is
            // obtained from the supplier at each call.
            entity.setData(abilityCooldownSupplier, value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean setUsedAbility(LivingEntity entity, String name) {
        if (!ensureInit() || entity == null || usedAbilitySupplier == null) return false;
        try {
            entity.setData(usedAbilitySupplier, name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean clearUsedAbility(LivingEntity entity) {
        // Stores an empty string rather than null. isKrcSkillAbility treats an empty name as no
        // skill.
        return setUsedAbility(entity, "");
    }

    @Nullable
    public static String getUsedAbility(LivingEntity entity) {
        if (!ensureInit() || entity == null || usedAbilitySupplier == null) return null;
        try {
            return entity.getData(usedAbilitySupplier);
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean setAbilityTick(LivingEntity entity, int value) {
        if (!ensureInit() || entity == null || abilityTickSupplier == null) return false;
        try {
            entity.setData(abilityTickSupplier, value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Acts only when the stored used-ability name is one of the KRC skill abilities. It then
     * clears the name, tick and cooldown in that order. Returns true even if an individual setter
     * failed.
     */
    public static boolean clearKrcSkillState(LivingEntity entity) {
        if (entity == null || !ensureInit()) return false;
        String used = getUsedAbility(entity);
        if (!isKrcSkillAbility(used)) return false;
        setUsedAbility(entity, "");
        setAbilityTick(entity, 0);
        setAbilityCooldown(entity, 0);
        return true;
    }

    /**
     * Resolves the RoyalCardEntity class and calls its static clearAll(ServerLevel, UUID) on every
     * call, with no caching. Any failure, including that class being absent, returns false.
     */
    public static boolean clearRoyalCardLayers(ServerPlayer player) {
        if (player == null) return false;
        try {
            Class<?> rce = Class.forName("com.adolf1.krcskill.entity.RoyalCardEntity");
            rce.getMethod("clearAll", ServerLevel.class, UUID.class)
                .invoke(null, (ServerLevel) player.level(), player.getUUID());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean clearOmaFrozen() {
        try {
            // Reflectively calls the static no-argument clearFrozen on OmaZiOCircleEntity. A
            // missing class or method yields false.
            Class<?> oc = Class.forName("com.adolf1.krcskill.entity.OmaZiOCircleEntity");
            oc.getMethod("clearFrozen").invoke(null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Used only when the bytecode scan finds no names or fails.
     */
    private static final Set<String> KRC_SKILL_ABILITIES_FALLBACK = Set.of(
        "gravity_collapse", "galaxy_barrier",
        "aurora_curtain", "royal_straight_flush", "never_ending_hell", "bicker_final_illusion",
        "gekitotsu_critical_strike", "bakusou_bike_wheel",
        "oma_zi_o_power", "oma_zi_o_summon");

    /**
     * Null until first use, then holds either the scanned set or the fallback set.
     */
    private static volatile Set<String> krcSkillAbilities = null;

    /**
     * Null or empty input returns false before the cache is touched. Otherwise the set is built
     * once under the class lock, with the volatile field rechecked inside, and then only read.
     */
    public static boolean isKrcSkillAbility(String skillActionName) {
        if (skillActionName == null || skillActionName.isEmpty()) return false;
        Set<String> cached = krcSkillAbilities;
        if (cached != null) return cached.contains(skillActionName);
        synchronized (KrcCompat.class) {
            cached = krcSkillAbilities;
            if (cached != null) return cached.contains(skillActionName);
            krcSkillAbilities = cached = detectKrcSkillAbilities();
            return cached.contains(skillActionName);
        }
    }

    // Collects the string constants used in AbilityUtil's krc_skill$useAbility method as ability names
    private static Set<String> detectKrcSkillAbilities() {
        try {
            Set<String> result = new HashSet<>();
            // getResourceAsStream with a bare name resolves relative to AbilityUtil's package. If
            // AbilityUtil cannot be loaded or read, the resulting Throwable is caught and the
            // fallback set is returned.
            ClassReader cr = new ClassReader(AbilityUtil.class.getResourceAsStream("AbilityUtil.class"));
            cr.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                    // Returning null skips every other method, so only this method's constants are
                    // visited.
                    if (!"krc_skill$useAbility".equals(name)) return null;
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitLdcInsn(Object cst) {
                            if (cst instanceof String) {
                                String s = (String) cst;
                                // Keeps strings longer than one character with an underscore after
                                // the first character and no slash. For example,
                                // "gravity_collapse" (underscore at index 7) is kept, "speed" has
                                // no underscore and "krc/skill_x" has a slash, so both are
                                // dropped.
                                if (s.length() > 1 && s.indexOf('_') > 0 && !s.contains("/")) result.add(s);
                            }
                        }
                    };
                }
            }, 0);
            // An empty result, such as when the method is not found, falls through to the fallback
            // set.
            if (!result.isEmpty()) return result;
        } catch (Throwable ignored) {
        }
        return KRC_SKILL_ABILITIES_FALLBACK;
    }

    /**
     * Returns true when at least one effect holder was resolved, whether or not the entity
     * actually had that effect.
     */
    public static boolean removeFormLock(LivingEntity entity) {
        if (!ensureInit() || entity == null) return false;
        boolean removed = false;
        if (formLockEffect != null) { entity.removeEffect(formLockEffect); removed = true; }
        if (formTimeoutEffect != null) { entity.removeEffect(formTimeoutEffect); removed = true; }
        return removed;
    }

    /**
     * True when the instance is the form-lock or form-timeout effect. Unresolved holders are
     * skipped.
     */
    public static boolean isFormLockOrTimeout(MobEffectInstance instance) {
        if (!ensureInit() || instance == null) return false;
        if (formLockEffect != null && instance.is(formLockEffect)) return true;
        if (formTimeoutEffect != null && instance.is(formTimeoutEffect)) return true;
        return false;
    }

    public static boolean isSummonedWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        // getUnsafe reads the stored tag without copying, so this method only reads it. getBoolean
        // yields false for a missing key.
        CompoundTag t = cd.getUnsafe();
        return t != null && t.getBoolean("GH_Summoned_Weapon");
    }

    public static void markSummoned(ItemStack stack) {
        markSummoned(stack, null, null);
    }

    public static void markSummoned(ItemStack stack, String formId) {
        markSummoned(stack, formId, null);
    }

    /**
     * Copies the existing tag, adds the keys and sets a new CustomData so other data already on
     * the stack survives. A null or empty formId or serial leaves any previously stored value in
     * place.
     */
    public static void markSummoned(ItemStack stack, String formId, String serial) {
        if (stack == null || stack.isEmpty()) return;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = cd != null ? cd.copyTag() : new CompoundTag();
        tag.putBoolean("GH_Summoned_Weapon", true);
        if (formId != null && !formId.isEmpty()) tag.putString("GH_Form_Id", formId);
        if (serial != null && !serial.isEmpty()) tag.putString("GH_Belt_Serial", serial);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static String getSummonedFormId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag tag = cd.getUnsafe();
        // getString yields an empty string for a missing key, which is mapped to null here.
        String id = tag == null ? null : tag.getString("GH_Form_Id");
        return id == null || id.isEmpty() ? null : id;
    }

    public static String getSummonedBeltSerial(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag tag = cd.getUnsafe();
        String serial = tag == null ? null : tag.getString("GH_Belt_Serial");
        return serial == null || serial.isEmpty() ? null : serial;
    }

    public static boolean isBeltUsed(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return false;
        CustomData cd = belt.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        CompoundTag tag = cd.getUnsafe();
        // Only the exact string "used" under that key marks a belt as used.
        return tag != null && "used".equals(tag.getString("GH_OneTime_Used_Flag_v1"));
    }

    /**
     * Copy-then-set, like markSummoned, so other custom data on the belt is kept.
     */
    public static void markBeltUsed(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return;
        CustomData cd = belt.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = cd != null ? cd.copyTag() : new CompoundTag();
        tag.putString("GH_OneTime_Used_Flag_v1", "used");
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Returns the stored serial if present. Otherwise it generates a random UUID string, stores
     * it, and returns it, so repeated calls on the same stack give the same value.
     */
    public static String ensureBeltSerial(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return null;
        CustomData cd = belt.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = cd == null ? null : cd.getUnsafe();
        String existing = tag == null ? null : tag.getString("GH_Belt_Serial");
        if (existing != null && !existing.isEmpty()) return existing;
        String serial = UUID.randomUUID().toString();
        CompoundTag nt = cd != null ? cd.copyTag() : new CompoundTag();
        nt.putString("GH_Belt_Serial", serial);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(nt));
        return serial;
    }

    /**
     * Entries are never removed, so a belt's base-form ids are computed once. If reflection was
     * unavailable on that call, the empty list is what stays cached.
     */
    private static final Map<Item, List<String>> BELT_BASE_FORM_IDS_CACHE = new ConcurrentHashMap<>();

    /**
     * Every call returns a copy, so the caller's list is separate from the cached one.
     */
    public static List<String> getBeltBaseFormIds(Item beltItem) {
        if (beltItem == null) return new ArrayList<>();
        List<String> cached = BELT_BASE_FORM_IDS_CACHE.get(beltItem);
        if (cached != null) return new ArrayList<>(cached);
        List<String> computed = computeBeltBaseFormIds(beltItem);
        if (computed != null) BELT_BASE_FORM_IDS_CACHE.put(beltItem, computed);
        return new ArrayList<>(computed);
    }

    /**
     * Returns 0 when reflection is unavailable, the value is null, or the read throws. A caller
     * cannot tell these cases from a stored 0.
     */
    private static int readIntAttachment(LivingEntity entity, @Nullable Supplier<AttachmentType<Integer>> supplier) {
        if (!ensureInit() || supplier == null) return 0;
        try {
            Integer value = entity.getData(supplier);
            return value == null ? 0 : value;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static String diagnose() {
        // On failure, appends the exception text saved by ensureInit in parentheses when there is
        // one.
        if (!ensureInit()) return "KRC not detected. " + (initError.isEmpty() ? "" : "(" + initError + ")");
        StringBuilder sb = new StringBuilder();
        sb.append("KRC OK. ");
        // Each flag is true when that lookup succeeded in init(). Only a subset of the resolved
        // members is reported, for example "KRC OK. driver=true formItem=true kick=false ...".
        sb.append("driver=").append(riderDriverClass != null).append(' ');
        sb.append("formItem=").append(riderFormChangeClass != null).append(' ');
        sb.append("kick=").append(genericRiderKickHandle != null).append(' ');
        sb.append("punch=").append(genericRiderPunchHandle != null).append(' ');
        sb.append("hit=").append(detectHitHandle != null).append(' ');
        sb.append("ability=").append(calculateAbilityHandle != null).append(' ');
        sb.append("tickAttach=").append(abilityTickSupplier != null).append(' ');
        sb.append("cdAttach=").append(abilityCooldownSupplier != null).append(' ');
        sb.append("meter=").append(abilityMeterField != null).append(' ');
        sb.append("beltFields=").append(helmetField != null && chestplateField != null && leggingsField != null).append(' ');
        sb.append("riderNameField=").append(riderNameField != null);
        return sb.toString();
    }
}
