// Stand-in for Minecraft: a player: inventory, abilities, item cooldowns and stats.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public abstract class Player extends LivingEntity implements net.minecraft.world.scores.ScoreHolder {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    private final String name;

    protected Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.uuid = uuid;
    }

    @Override protected Map<Holder<Attribute>, Double> defaultAttributes() {
        Map<Holder<Attribute>, Double> m = super.defaultAttributes();
        m.put(Attributes.ATTACK_DAMAGE, 1.0);
        m.put(Attributes.MOVEMENT_SPEED, 0.1);
        return m;
    }

    /** One tick between PlayerTickEvent.Pre and .Post, on either side. */
    @Override public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) { }
    /** The inventory, armor and offhand by slot number, and the selected hotbar slot. */
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // Minecraft stores the inventory as a list of stacks with Slot bytes, armor at 100 to 103
        // and offhand at 150, so the two formats differ.
        net.minecraft.nbt.CompoundTag items = tag.getCompound("Inventory");
        for (int i = 0; i < inventory.getContainerSize(); i++) inventory.setItem(i, ItemStack.parseOptional(registryAccess(), items.getCompound(String.valueOf(i))));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.CompoundTag items = new net.minecraft.nbt.CompoundTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) if (!inventory.getItem(i).isEmpty()) items.put(String.valueOf(i), inventory.getItem(i).save(registryAccess()));
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override public Component getName() { return Component.literal(name); }
    @Override public String getScoreboardName() { return name; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    public Scoreboard getScoreboard() { return level().getScoreboard(); }

    public void displayClientMessage(Component message, boolean actionBar) { }
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /**
     * Minecraft's base Player records no stats; only the server player does.
     */
    public void awardStat(Stat<?> stat) { stats.merge(stat, 1, Integer::sum); }
    public int getStat(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    /** Throws the stack in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setThrower(this);
        e.setPickUpDelay(40);
        // throwRandomly is ignored here and no random spread is added, unlike Minecraft.
        e.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(e);
        return e;
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.getItem(40);
            default -> inventory.getArmor(slot.getIndex());
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.setItem(40, stack);
            default -> inventory.setItem(Inventory.INVENTORY_SIZE + slot.getIndex(), stack);
        }
    }

    @Override public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        // Minecraft checks the abilities flag when the player is hurt, and here tests the
        // drowning, fall, fire and freeze gamerules instead.
        return abilities.invulnerable && !source.isBypassInvulnerability();
    }

    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    /**
     * Always the main hand, unlike Minecraft, which reports the hand in use.
     */
    public InteractionHand getUsedItemHand() { return InteractionHand.MAIN_HAND; }
}
