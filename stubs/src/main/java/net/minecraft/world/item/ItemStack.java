// Stand-in for Minecraft: a count of an item with its damage and data components; saved to and parsed from NBT.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** A stack on the wire: its saved NBT as a string of bytes, or nothing for an empty stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        // Minecraft's codec writes the count as a varint (zero for empty), then the item and a
        // component patch; this one writes a flag and compressed NBT, so the wire forms differ.
        buf.writeBoolean(!stack.isEmpty());
        if (!stack.isEmpty()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try {
                net.minecraft.nbt.NbtIo.writeCompressed((CompoundTag) stack.save(buf.registryAccess()), out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            byte[] bytes = out.toByteArray();
            ByteBufCodecs.writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    }, buf -> {
        if (!buf.readBoolean()) return EMPTY;
        byte[] bytes = new byte[ByteBufCodecs.readVarInt(buf)];
        buf.readBytes(bytes);
        try {
            return parseOptional(buf.registryAccess(), net.minecraft.nbt.NbtIo.readCompressed(new java.io.ByteArrayInputStream(bytes), net.minecraft.nbt.NbtAccounter.unlimitedHeap()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    });

    private final Item item;
    private int count;
    /**
     * Holds only components set on this stack; Minecraft layers them over the item's default
     * components, so has and get here miss the defaults that a real stack reports.
     */
    private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public int getMaxStackSize() { return getItem().getMaxStackSize(); }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        ItemStack c = copy();
        if (!c.isEmpty()) c.setCount(n);
        return c;
    }

    // Data components
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<T> type, T def) { T v = get(type); return v == null ? def : v; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<T> type) { return (T) components.remove(type); }

    // Damage
    public boolean isDamageableItem() { return !isEmpty() && getItem().getMaxDamage() > 0; }
    public int getMaxDamage() { return getItem().getMaxDamage(); }
    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }
    public boolean isDamaged() { return getDamageValue() > 0; }

    /** Wears the stack; when it breaks, a player's PlayerDestroyItemEvent is posted and the stack emptied. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // No Unbreaking roll trims the amount here, and a break plays no sound or particles and
        // awards no broken-item stat, unlike Minecraft.
        if (!isDamageableItem() || entity instanceof Player p && p.isCreative()) return;
        int damage = getDamageValue() + amount;
        if (damage < getMaxDamage()) {
            setDamageValue(damage);
            return;
        }
        ItemStack before = copy();
        shrink(1);
        if (entity instanceof Player p) {
            NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(p, before, slot == EquipmentSlot.OFFHAND ? InteractionHand.OFF_HAND : slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : null));
        }
        setDamageValue(0);
    }

    // Names
    public String getDescriptionId() { return getItem().getDescriptionId(); }
    public Component getHoverName() { Component c = get(DataComponents.CUSTOM_NAME); return c != null ? c : getItem().getName(this); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    // Saving
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        for (DataComponentType<?> type : DataComponents.ALL) saveComponent(comps, type);
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    private <T> void saveComponent(CompoundTag out, DataComponentType<T> type) {
        T v = get(type);
        if (v != null) out.put(type.name(), type.save(v));
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        // Any saved count is kept as is; Minecraft's codec rejects counts outside 1 to 99.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), c.contains("count") ? c.getInt("count") : 1);
        CompoundTag comps = c.getCompound("components");
        for (DataComponentType<?> type : DataComponents.ALL) if (comps.contains(type.name())) loadComponent(stack, type, comps.get(type.name()));
        return Optional.of(stack);
    }

    private static <T> void loadComponent(ItemStack stack, DataComponentType<T> type, Tag tag) { stack.set(type, type.load(tag)); }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    // Comparisons
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components)); }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    /**
     * The full key with namespace here; Minecraft prints only the item's path.
     */
    @Override public String toString() { return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()); }
}
