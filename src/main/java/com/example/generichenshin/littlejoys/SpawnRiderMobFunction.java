/*
 * A loot function that, when its loot table runs on the server, may spawn entities near the loot
 * context's origin and always returns the item stack unchanged. CODEC builds instances from JSON.
 * apply makes the chance roll, picks how many to spawn and the type for each, and spawnOne places
 * each entity by searching vertically for air above a non-air block. Spawning stops once
 * LittleJoysAddonMod.LINKED_MOBS holds five entries, so that shared collection caps spawns across
 * every use of this function.
 */
package com.example.generichenshin.littlejoys;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义 {@link LootItemFunction}：从单一 mob ID 或 mob ID 列表里（随机）选一种，
 * 在事件位置附近按概率生成 1~N 只实体，并登记到 {@link LittleJoysAddonMod#registerLinkedMob}。
 * <p>
 * JSON 参数：
 * <ul>
 *   <li>{@code mob}：单个字符串 ID（可省略，{@code mobs} 列表为空时必填）</li>
 *   <li>{@code mobs}：字符串数组，从中随机选一个（覆盖 {@code mob}）</li>
 *   <li>{@code chance}：float 概率（默认 1.0）</li>
 *   <li>{@code count}：int 实际生成数 = {@code 1 + rand.nextInt(count)}，最少 1（默认 1）</li>
 *   <li>{@code radius}：float 事件位置方块周围的随机半径（默认 3）</li>
 * </ul>
 * 类型不存在时会 warn 跳过（不抛错，不影响主流程）；已登记实体达到 5 只时停止生成。
 */
public class SpawnRiderMobFunction implements LootItemFunction {
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_littlejoys");

    /**
     * A non-empty mobs list takes precedence over mob in apply; both may be omitted in JSON, but
     * then apply only logs and spawns nothing.
     */
    public static final MapCodec<SpawnRiderMobFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.optionalFieldOf("mob").forGetter(f -> Optional.ofNullable(f.mob)),
            ResourceLocation.CODEC.listOf().optionalFieldOf("mobs", List.of()).forGetter(f -> f.mobs),
            Codec.FLOAT.optionalFieldOf("chance", 1.0f).forGetter(f -> f.chance),
            Codec.INT.optionalFieldOf("count", 1).forGetter(f -> f.count),
            Codec.FLOAT.optionalFieldOf("radius", 3.0f).forGetter(f -> f.radius)
    ).apply(i, SpawnRiderMobFunction::new));

    private final ResourceLocation mob;
    private final List<ResourceLocation> mobs;
    private final float chance;
    private final int count;
    private final float radius;

    public SpawnRiderMobFunction(Optional<ResourceLocation> mob, List<ResourceLocation> mobs,
                                 float chance, int count, float radius) {
        // Stored as null when absent; the codec getter wraps it back in an Optional for
        // serialization.
        this.mob = mob.orElse(null);
        this.mobs = mobs;
        this.chance = chance;
        this.count = count;
        this.radius = radius;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return stack;
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        if (origin == null) {
            LOGGER.warn("spawn_rider_mob: LootContext 无 ORIGIN 参数，无法定位刷怪点，跳过（物品仍正常掉落）");
            return stack;
        }
        // nextFloat returns a value in [0, 1), so chance 1.0 always passes, 0 never does, and 0.25
        // passes about one time in four.
        if (level.random.nextFloat() >= chance) return stack;

        List<ResourceLocation> pool = !mobs.isEmpty() ? mobs : (mob != null ? List.of(mob) : List.of());
        if (pool.isEmpty()) {
            LOGGER.warn("spawn_rider_mob: 既没有 mob 也没有 mobs，跳过");
            return stack;
        }

        // count 是上限，实际生成 1~count 只
        int n = Math.max(1, 1 + level.random.nextInt(Math.max(1, count)));

        for (int i = 0; i < n; i++) {
            // The cap is checked before every spawn, so a run can stop partway through.
            if (LittleJoysAddonMod.LINKED_MOBS.size() >= 5) break;
            // The type is drawn separately for each spawn, so one run can mix types; an unknown ID
            // uses up that attempt without a retry, so fewer than n may appear.
            ResourceLocation id = pool.get(level.random.nextInt(pool.size()));
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                LOGGER.warn("spawn_rider_mob: 实体类型 '{}' 未注册（KRC 未装或 ID 错误），跳过", id);
                continue;
            }
            spawnOne(level, origin, BuiltInRegistries.ENTITY_TYPE.get(id), radius);
        }
        return stack;
    }

    private static void spawnOne(ServerLevel level, Vec3 origin, EntityType<?> type, float radius) {
        // The cast binds before the multiply, so radius is truncated first: 3.7 becomes 3, and
        // nextInt(7) - 3 gives an offset in -3..3 on each axis. A radius below 1 keeps the spawn
        // in the origin's column.
        int dx = level.random.nextInt((int) radius * 2 + 1) - (int) radius;
        int dz = level.random.nextInt((int) radius * 2 + 1) - (int) radius;
        int baseY = Mth.floor(origin.y);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                Mth.floor(origin.x) + dx, baseY, Mth.floor(origin.z) + dz);
        // 找第一个空气位（向上搜 24 格）
        boolean found = false;
        // Starting at the origin's block height, this climbs at most 24 blocks until the current
        // position is air, so a spot buried in terrain moves up toward the surface.
        for (int i = 0; i < 24; i++) {
            if (level.getBlockState(p).isAir()) { found = true; break; }
            p.move(Direction.UP);
        }
        if (!found) {
            LOGGER.warn("spawn_rider_mob: 事件点 {} 附近 24 格内找不到空气位，跳过刷怪", origin);
            return;
        }
        // 进一步确保脚下实心（避免悬空生成）
        // Over air, such as a hole or a slope below the event point, the search steps down.
        for (int i = 0; i < 24; i++) {
            BlockState head = level.getBlockState(p);
            BlockState foot = level.getBlockState(p.below());
            if (head.isAir() && !foot.isAir()) break;
            p.move(head.isAir() ? Direction.DOWN : Direction.UP);
        }
        Entity entity = type.create(level);
        if (entity == null) {
            LOGGER.warn("spawn_rider_mob: 无法创建实体 '{}'", type.getDescriptionId());
            return;
        }
        // Adding 0.5 centers the entity on the block; yaw is random and pitch is level.
        entity.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0);
        level.addFreshEntity(entity);
        // 通过反射把 persistenceRequired 设为 false，允许该实体按常规规则消失
        if (entity instanceof Mob mob) {
            try {
                Field f = Mob.class.getDeclaredField("persistenceRequired");
                f.setAccessible(true);
                f.setBoolean(mob, false);
            } catch (Throwable ignored) {
                // 字段不可访问时忽略
            }
        }
        // Registered after the entity has been added to the level, whether or not the persistence
        // change succeeded.
        LittleJoysAddonMod.registerLinkedMob(entity);
        LOGGER.debug("spawn_rider_mob: 已在 {} 生成 '{}'", p, type.getDescriptionId());
    }

    @Override public LootItemFunctionType<? extends LootItemFunction> getType() {
        return LittleJoysLootFunctions.SPAWN_RIDER_MOB.get();
    }

    public List<LootItemCondition> getConditions() {
        // 不带条件 = 永远执行，概率门控由 apply() 内 chance 控制
        return List.of();
    }
}
