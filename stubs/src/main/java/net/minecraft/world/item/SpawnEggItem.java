// Stand-in for Minecraft: an item that spawns its entity type where it is used.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private final Supplier<? extends EntityType<?>> type;

    public SpawnEggItem(Supplier<? extends EntityType<?>> type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public EntityType<?> getType(ItemStack stack) { return type.get(); }

    @Override public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        Entity e = getType(context.getItemInHand()).create(context.getLevel());
        if (e == null) return InteractionResult.FAIL;
        // Always above the clicked block; Minecraft goes by the clicked face and sets a clicked
        // spawner's mob instead.
        BlockPos p = context.getClickedPos().above();
        e.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        context.getLevel().addFreshEntity(e);
        if (context.getPlayer() != null && !context.getPlayer().isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
