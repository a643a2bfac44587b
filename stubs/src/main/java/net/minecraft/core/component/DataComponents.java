// Stand-in for Minecraft: the stack data kinds the mod uses.
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data", CustomData::copyTag, t -> CustomData.of((CompoundTag) t));
    /**
     * Saved as the flat resolved string, so a translatable name comes back as literal text;
     * Minecraft keeps the component's structure.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name", c -> StringTag.valueOf(c.getString()), t -> Component.literal(t.getAsString()));
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage", IntTag::valueOf, t -> ((NumericTag) t).getAsInt());
    /**
     * Only these three kinds exist here, while Minecraft defines many more.
     */
    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_DATA, CUSTOM_NAME, DAMAGE);

    private DataComponents() { }
}
