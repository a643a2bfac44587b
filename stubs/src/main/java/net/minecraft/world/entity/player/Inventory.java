// Stand-in for Minecraft: a player's 36 slots (0-8 the hotbar), four armor slots (36-39: feet to head) and the
// offhand slot (40).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final Player player;
    private final ItemStack[] slots = new ItemStack[41];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY; }
    /**
     * An index outside 0 to 40 throws here, while Minecraft ignores it.
     */
    public void setItem(int slot, ItemStack stack) { slots[slot] = stack == null ? ItemStack.EMPTY : stack; }
    public ItemStack getSelected() { return slots[selected]; }
    public ItemStack getArmor(int index) { return slots[INVENTORY_SIZE + index]; }
    public boolean isEmpty() { return Arrays.stream(slots).allMatch(ItemStack::isEmpty); }
    /**
     * Empty here, while Minecraft counts each change.
     */
    public void setChanged() { }

    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = s.split(count);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    public int countItem(Item item) {
        int n = 0;
        for (ItemStack s : slots) if (s.is(item)) n += s.getCount();
        return n;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots[i].isEmpty()) return i;
        return -1;
    }

    /** Puts the stack into a matching stack or the first free main slot; what fits is taken from the stack. */
    public boolean add(ItemStack stack) {
        // Fills slots 0 to 35 in order; Minecraft first tries the selected hotbar slot and the
        // offhand, and puts a damaged stack only into an empty slot.
        if (stack.isEmpty()) return false;
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack s = slots[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(moved);
                stack.shrink(moved);
            }
        }
        if (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            slots[free] = stack.copy();
            stack.setCount(0);
        }
        return true;
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : slots) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public void clearContent() { Arrays.fill(slots, ItemStack.EMPTY); }
}
