/*
 * Lets a server player summon or dismiss vehicles from an item, and stops owned vehicles from
 * dropping anything when they die. summonOrRecall discards any owned bikes within 128 blocks;
 * otherwise it calls summon. summon temporarily puts a copy of the item in the main hand and uses
 * it on a block picked in front of the player, while pendingOwner holds the player's UUID.
 * onEntityJoinLevel reads that field so that the next joining entity consumes it and, if it is a
 * bike, is tagged with the owner. An untagged vehicle may instead copy the owner from a tagged
 * vehicle right beside it. The death, drop and experience handlers act only on vehicles that carry
 * the tag.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.kelco.kamenridercraft.entity.mobs.MobsCore;
import com.kelco.kamenridercraft.entity.mobs.allies.AutoVajinRoboEntity;
import com.kelco.kamenridercraft.entity.vehicles.baseBikeEntity;
import com.kelco.kamenridercraft.item.base_items.SummonBikeItem;
import com.kelco.kamenridercraft.item.reiwa.geats.BoostBuckleItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

/**
 * KRC 载具召唤（轮盘快捷入口）+ 死亡保留：
 *   - 识别玩家按住的是否为车辆道具（SummonBikeItem / BoostBuckleItem / 含 BikeEntity 的刷怪蛋）
 *   - 直接构造 UseOnContext 调 item.useOn(...)
 *   - EntityJoinLevelEvent 打标 gh_vehicle_owner
 *   - 车辆死亡时 cancel loot / xp / 设 VEHICLE_DROP=AIR
 */
@EventBusSubscriber(modid = "generic_henshin")
public final class KrcVehicleBridge {

    /**
     * Persistent-data key holding the owner's UUID as a string. getString returns an empty string
     * when the key is absent, and every check here treats empty as unowned.
     */
    private static final String OWNER_TAG = "gh_vehicle_owner";
    /**
     * Blocks by which a new vehicle's bounding box is grown when searching for a tagged vehicle to
     * inherit an owner from.
     */
    private static final double INHERIT_DIST = 1.0D;

    /** 判断实体是否为载具：baseBikeEntity 或 AutoVajinRoboEntity。 */
    private static boolean isVehicleKind(Entity e) {
        // Both types count for inheritance and death handling. findOwnedVehicles and the
        // pendingOwner branch consider only baseBikeEntity.
        if (e instanceof baseBikeEntity) return true;
        return e instanceof AutoVajinRoboEntity;
    }

    /**
     * 标记即将召唤的 owner UUID。EntityJoinLevelEvent 在同一 tick 捕获。
     */
    private static volatile UUID pendingOwner = null;

    private KrcVehicleBridge() {}

    /* ============================ 主入口：快捷召唤 ============================ */

    /** 判断该物品是否属于 KRC 车辆道具。 */
    public static boolean isVehicleItem(ItemStack stack, Level level) {
        if (stack == null || stack.isEmpty() || level == null) return false;
        Item item = stack.getItem();
        if (item instanceof SummonBikeItem) return true;
        if (item instanceof BoostBuckleItem) return true;
        return isVehicleSpawnEgg(stack, level);
    }

    private static boolean isVehicleSpawnEgg(ItemStack stack, Level level) {
        if (!(stack.getItem() instanceof SpawnEggItem egg)) return false;
        EntityType<?> type = egg.getType(stack);
        if (type == null) return false;
        try {
            // The egg's entity type is instantiated only to test its class, and the instance is
            // never added to the level. Eggs for AutoVajinRoboEntity therefore do not count, and a
            // constructor that throws counts as not a vehicle.
            var e = type.create(level);
            return e instanceof baseBikeEntity;
        } catch (Exception ex) {
            return false;
        }
    }

    /** 附近已有自己的载具则全部回收，否则召唤新的。 */
    public static void summonOrRecall(ServerPlayer player, ItemStack stack) {
        try {
            // Recall takes priority. While an owned bike is alive and in range, using the item
            // dismisses it instead of summoning another one.
            List<Entity> own = findOwnedVehicles(player);
            if (!own.isEmpty()) {
                for (Entity e : own) {
                    if (e != null && e.isAlive()) {
                        e.discard();
                    }
                }
                GenericHenshinMod.LOGGER.info("[Vehicle] {} 轮盘回收 {} 辆载具",
                        player.getName().getString(), own.size());
                return; // 已回收则不再召唤新的
            }
        } catch (Throwable ignored) { /* 召回失败按未召唤处理 */ }
        // Reached when nothing owned was found, or when discarding threw, so a failed recall still
        // results in a summon.
        summon(player, stack);
    }

    private static List<Entity> findOwnedVehicles(ServerPlayer player) {
        List<Entity> out = new ArrayList<>();
        try {
            ServerLevel level = player.serverLevel();
            String ownerUuid = player.getUUID().toString();
            // The player's box is grown by 128 blocks in every direction. Only loaded entities in
            // the player's own level are searched, so bikes that are farther away, in unloaded
            // chunks or in another dimension are not recalled.
            AABB box = player.getBoundingBox().inflate(128.0D);
            out.addAll(level.getEntitiesOfClass(baseBikeEntity.class, box, bike ->
                    bike != null && bike.isAlive()
                            && ownerUuid.equals(bike.getPersistentData().getString(OWNER_TAG))
            ));
        } catch (Throwable ignored) {}
        return out;
    }

    private static void summon(ServerPlayer player, ItemStack stack) {
        // Must be set before the item is used. onEntityJoinLevel reads it while useOn or
        // summonBoostriker adds the entity during this same call.
        pendingOwner = player.getUUID();
        // Kept so the finally block can restore the original main-hand stack even when useOn
        // throws.
        ItemStack savedMainHand = player.getMainHandItem();
        try {
            // 用副本放主手，避免污染轮盘快照
            player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());

            Item item = stack.getItem();
            if (item instanceof BoostBuckleItem) {
                // BoostBuckleItem 不走 useOn，手动召唤 Boostriker。
                summonBoostriker(player, stack, buildUseOnContext(player));
            } else {
                UseOnContext ctx = buildUseOnContext(player);
                // UseOnContext takes its item from the player's main hand, which now holds the
                // copy, so any change the item logic makes to the held stack lands on the copy.
                stack.getItem().useOn(ctx);
            }

            GenericHenshinMod.LOGGER.info("[Vehicle] {} 轮盘召唤载具道具 {}",
                    player.getName().getString(), stack.getItem().getDescriptionId());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("[Vehicle] {} 轮盘召唤载具异常: {}",
                    player.getName().getString(), t.toString());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, savedMainHand);
            // Also cleared here in case no entity joined, for example when useOn placed nothing.
            // Otherwise a later, unrelated entity would be tagged with this owner.
            pendingOwner = null;
        }
    }

    /** 构造假 UseOnContext：选一个玩家前方位置作为放置点。*/
    private static UseOnContext buildUseOnContext(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        // 在玩家前方 2.5 格的位置作为 "ground"（允许车辆落地/出现）
        double dx = look.x, dz = look.z;
        // The horizontal look direction is normalized so the target is 2.5 blocks away whatever
        // the pitch. Looking almost straight up or down gives a near-zero length and falls back to
        // +Z. Example: facing east, look (1,0,0) puts the target at x+2.5.
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz < 1.0e-4) { dx = 0; dz = 1; horiz = 1; }
        double px = player.getX() + dx / horiz * 2.5D;
        double pz = player.getZ() + dz / horiz * 2.5D;

        BlockPos origin = new BlockPos(
                (int) Math.floor(px),
                (int) Math.floor(player.getY()),
                (int) Math.floor(pz)
        );
        // 向下找实心地面
        BlockPos ground = origin;
        // Steps down at most 8 blocks from feet level to the first non-air block, stopping at the
        // level's minimum build height. If the block in front at feet level is already solid, such
        // as a wall, that block itself is used.
        for (int i = 0; i < 8; i++) {
            if (ground.getY() <= level.getMinBuildHeight()) break;
            var state = level.getBlockState(ground);
            if (!state.isAir()) break;
            ground = ground.below();
        }
        // If every step found only air, as in front of a cliff, the player's own block position is
        // used instead.
        if (level.getBlockState(ground).isAir()) ground = player.blockPosition();

        Vec3 hitVec = Vec3.atCenterOf(ground);
        // The hit is reported on the top face of the ground block, as if the player had clicked it
        // from above.
        BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, ground, false);
        return new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
    }

    private static void summonBoostriker(ServerPlayer player, ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return;
        // The Boostriker type comes from the KRC entity registry. If create returns null, nothing
        // is spawned, messaged or awarded.
        baseBikeEntity bike =
                (baseBikeEntity) ((EntityType<?>) MobsCore.BOOSTRIKER.get()).create(level);
        if (bike == null) return;
        BlockPos blockpos = context.getClickedPos();
        // Placed at the clicked block's corner coordinates, one block higher, with zero yaw and
        // pitch.
        bike.moveTo(blockpos.getX(), blockpos.getY() + 1.0D, blockpos.getZ(), 0.0F, 0.0F);
        level.addFreshEntity(bike);
        player.displayClientMessage(Component.translatable("bike.kamenridercraft.boostriker"), true);
        // Fires the summoned-entity advancement trigger and counts the original stack's item as
        // used.
        CriteriaTriggers.SUMMONED_ENTITY.trigger(player, bike);
        player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
    }

    /* ============================ 基础 tag 事件 ============================ */

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        try {
            if (event.getLevel().isClientSide()) return;
            Entity entity = event.getEntity();
            CompoundTag data = entity.getPersistentData();

            // Read once into a local because summon can clear the volatile field.
            UUID ownerId = pendingOwner;
            if (ownerId != null) {
                // pendingOwner 优先，由首个进入世界的实体消费。
                if (entity instanceof baseBikeEntity) {
                    data.putString(OWNER_TAG, ownerId.toString());
                    GenericHenshinMod.LOGGER.info("[Vehicle] 载具已打标 owner={} type={} id={}",
                            ownerId, entity.getType().getDescriptionId(), entity.getUUID());
                }
                // Cleared whatever the entity type. If a non-bike joins first, the bike that
                // follows gets no owner from this branch.
                pendingOwner = null;
                return;
            }

            // 无 pendingOwner: 尝试从邻近已标记载具继承 owner，仅处理已知载具类型。
            if (!isVehicleKind(entity)) return;
            // An entity that already carries an owner, such as one loaded from a save, keeps it.
            if (!data.getString(OWNER_TAG).isEmpty()) return;
            String inherited = findInheritedOwner(entity);
            if (inherited != null) {
                data.putString(OWNER_TAG, inherited);
                GenericHenshinMod.LOGGER.info("[Vehicle] 载具继承标记 owner={} type={} id={}",
                        inherited, entity.getType().getDescriptionId(), entity.getUUID());
            }
        } catch (Throwable ignored) {
        }
    }

    private static String findInheritedOwner(Entity bike) {
        try {
            // Looks for already-owned vehicles within 1 block of the new entity's box, excluding
            // the entity itself. The nearest one by squared distance supplies the owner.
            List<Entity> nearby = bike.level().getEntities(bike, bike.getBoundingBox().inflate(INHERIT_DIST),
                    e -> isVehicleKind(e)
                            && !e.getPersistentData().getString(OWNER_TAG).isEmpty());
            if (nearby.isEmpty()) return null;
            Entity nearest = null;
            double nearestDist = Double.MAX_VALUE;
            for (Entity e : nearby) {
                double dsq = e.distanceToSqr(bike);
                if (dsq < nearestDist) {
                    nearestDist = dsq;
                    nearest = e;
                }
            }
            return nearest == null
                    ? null
                    : nearest.getPersistentData().getString(OWNER_TAG);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /* ============================ 死亡保留 ============================ */

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            if (event.getEntity().level().isClientSide()) return;
            Entity dying = event.getEntity();
            if (!isVehicleKind(dying)) return;
            String ownerUuid = dying.getPersistentData().getString(OWNER_TAG);
            if (ownerUuid.isEmpty()) return;

            if (dying instanceof baseBikeEntity bike) {
                // Only baseBikeEntity has this field, so an owned AutoVajinRoboEntity relies on
                // the drop and experience handlers alone.
                bike.VEHICLE_DROP = Items.AIR;
            }
            GenericHenshinMod.LOGGER.info("[Vehicle] 载具死亡不掉落 owner={} id={}", ownerUuid, dying.getUUID());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        try {
            if (event.getEntity().level().isClientSide()) return;
            if (!isVehicleKind(event.getEntity())) return;
            String ownerUuid = event.getEntity().getPersistentData().getString(OWNER_TAG);
            if (ownerUuid.isEmpty()) return;
            // Cancelling suppresses the whole loot list for owned vehicles. Untagged vehicles drop
            // as usual.
            event.setCanceled(true);
            GenericHenshinMod.LOGGER.info("[Vehicle] 载具死亡取消 loot 掉落 id={}", event.getEntity().getUUID());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        try {
            if (event.getEntity().level().isClientSide()) return;
            if (!isVehicleKind(event.getEntity())) return;
            String ownerUuid = event.getEntity().getPersistentData().getString(OWNER_TAG);
            if (ownerUuid.isEmpty()) return;
            // Uses the same ownership test as the drop handler and cancels the experience drop
            // only for owned vehicles.
            event.setCanceled(true);
        } catch (Throwable ignored) {
        }
    }
}
