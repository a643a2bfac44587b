// Stand-in for the KRC rider mod: an item that, used on a block, puts its bike there; the bike drops the item again
// when it dies.
package com.kelco.kamenridercraft.item.base_items;

import java.util.function.Supplier;

import com.kelco.kamenridercraft.entity.vehicles.baseBikeEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SummonBikeItem extends Item {
    private final Supplier<? extends EntityType<? extends baseBikeEntity>> bike;

    public SummonBikeItem(Supplier<? extends EntityType<? extends baseBikeEntity>> bike, Properties properties) {
        super(properties);
        this.bike = bike;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        baseBikeEntity entity = bike.get().create(level);
        if (entity == null) return InteractionResult.FAIL;
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        entity.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, player == null ? 0 : player.getYRot(), 0);
        entity.VEHICLE_DROP = this;
        if (!level.addFreshEntity(entity)) return InteractionResult.FAIL;
        if (player == null || !player.isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
