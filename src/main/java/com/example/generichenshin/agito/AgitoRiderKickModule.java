/*
 * Spawns the Agito kick logos and settles the extra damage when the kick lands. The normal kick
 * drops a gold logo at the player's feet. The shining kick instead picks the nearest living entity
 * in a forward cone within 10 blocks and places a white logo pinned to it; if there is no such
 * entity it returns false and spawns nothing. On a hit, triggerShiningLogo starts the fade-out
 * countdown of the white logos pinned to the target. onKickHit asks isShiningLogoPassed whether to
 * add 25 magic damage, then uses the target's health after that damage to decide, through
 * spawnMark, whether an exploding mark is spawned.
 */
package com.example.generichenshin.agito;

import com.example.generichenshin.GenericHenshinMod;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Agito 骑士踢攻击特效 —— 生成金色/白色茨木纹法阵，并结算命中伤害与爆炸标记。
 */
public final class AgitoRiderKickModule {

    private AgitoRiderKickModule() {}

    /**
     * Places the gold logo at the player's position and yaw and records the player as owner; does
     * nothing on a client-side level or when the entity type fails to create an entity.
     */
    public static void spawnLogo(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        AgitoKickLogoEntity logo = GenericHenshinMod.AGITO_KICK_LOGO.get().create(level);
        if (logo == null) return;
        logo.setPos(player.getX(), player.getY(), player.getZ());
        logo.setYRot(player.getYRot());
        logo.setup(player.getUUID());
        level.addFreshEntity(logo);
        GenericHenshinMod.LOGGER.info("Agito: {} 骑士踢启动，金色 logo 法阵生成",
                player.getName().getString());
    }

    /**
     * 闪耀形态下：从玩家看方向前方 10 格内选点最近的合法生物生成白色茨木纹法阵。
     * 法阵预置绑定目标，无法脱钩。无目标时返回 false（不生成）。
     */
    public static boolean spawnShiningLogo(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        Vec3 look = player.getLookAngle().normalize();

        float range = 10f;
        // A candidate passes only when the cosine between the look vector and the direction to it
        // is at least 0.34, which is roughly within 70 degrees of where the player looks.
        double halfAngleCos = 0.34;

        // The inflated box is a cube, so its corners reach past 10 blocks; the loop below trims
        // the result to a sphere. The filter drops the player, dead entities, allies and
        // creative-mode players.
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range), e -> e != player && e.isAlive()
                && !e.isAlliedTo(player)
                && !(e instanceof Player p && p.isCreative()));

        LivingEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            Vec3 toEntity = e.position().subtract(player.position());
            double distSq = toEntity.lengthSqr();
            // The 10-block radius is compared squared (100), so an entity at offset (6, 0, 9) has
            // distSq 117 and is skipped even though it is inside the box.
            if (distSq > range * range) continue;
            // Both vectors are unit length, so the dot product is the cosine of the angle. It is
            // measured between feet positions, so a large height difference can push a close
            // entity out of the cone.
            if (toEntity.normalize().dot(look) < halfAngleCos) continue;
            // The comparison is strict, so on equal distances the entity found first in the list
            // is kept.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = e;
            }
        }

        if (best == null) {
            GenericHenshinMod.LOGGER.info("Agito: {} 闪耀形态骑士踢，前方 10 格未锁定目标，不生成白色法阵",
                    player.getName().getString());
            return false;
        }

        AgitoShiningLogoEntity logo = GenericHenshinMod.AGITO_SHINING_LOGO.get().create(level);
        // A target was found but no logo could be created, so the call still reports failure.
        if (logo == null) return false;

        // 放在目标前方偏外（朝向玩家），白色贴图正对玩家
        final double OFF = 1.5;
        final double TILT_RAD = Math.PI / 4;

        Vec3 tgtPos = best.position();
        Vec3 toOther = player.position().subtract(tgtPos);
        // horiz is the horizontal unit direction from the target toward the player, so the logo is
        // placed on the player's side of the target.
        Vec3 horiz = new Vec3(toOther.x, 0, toOther.z).normalize();

        // 外偏 = 实体半宽 + 0.45 + 偏移 × cos(45°)
        double outDist = best.getBbWidth() * 0.5 + 0.45 + OFF * Math.cos(TILT_RAD);
        // 上偏 = 偏移 × sin(45°)
        double tiltUp = OFF * Math.sin(TILT_RAD);
        // With a 0.6-wide, 1.8-tall target: outDist = 0.3 + 0.45 + 1.06 ≈ 1.81 and height = 1.08 +
        // 1.06 ≈ 2.14 above the target's feet. The entity's tick recomputes this same formula, so
        // the two must stay in step.
        Vec3 logoPos = tgtPos.add(horiz.x * outDist, best.getBbHeight() * 0.6 + tiltUp, horiz.z * outDist);
        logo.setPos(logoPos.x, logoPos.y, logoPos.z);

        // 朝向玩家
        logo.setYRot((float) Math.toDegrees(Math.atan2(-horiz.x, horiz.z)));
        // atan2(-x, z) is the yaw whose facing vector is horiz, so the logo faces the player; the
        // head and body yaw are set to the same value.
        logo.setYHeadRot(logo.getYRot());
        logo.setYBodyRot(logo.getYRot());
        // Binds both the owner and the target UUIDs; without them the logo discards itself on its
        // first server tick.
        logo.setup(player.getUUID(), best.getUUID());
        level.addFreshEntity(logo);
        GenericHenshinMod.LOGGER.info("Agito: {} 闪耀形态骑士踢，白色 logo 法阵生成并钉住目标 [{}]（深红电钻方式）",
                player.getName().getString(), best.getName().getString());
        return true;
    }

    /**
     * 命中时触发所有钉在该实体上、尚未触发的闪耀法阵（进入消失倒计时）。
     */
    public static void triggerShiningLogo(ServerLevel level, LivingEntity target) {
        // The 24-block search box is a generous margin around the logo, which sits about two
        // blocks from its target. Only alive, untriggered logos whose stored target UUID matches
        // are triggered.
        if (target == null) return;
        List<AgitoShiningLogoEntity> logos = level.getEntitiesOfClass(
                AgitoShiningLogoEntity.class, target.getBoundingBox().inflate(24));
        for (AgitoShiningLogoEntity logo : logos) {
            if (!logo.isAlive()) continue;
            if (logo.isTriggered()) continue;
            if (target.getUUID().equals(logo.getTargetUUID())) logo.onKickHit();
        }
    }

    /**
     * 查询目标是否有已穿透的闪耀法阵。
     */
    public static boolean isShiningLogoPassed(ServerLevel level, LivingEntity target) {
        if (target == null) return false;
        List<AgitoShiningLogoEntity> logos = level.getEntitiesOfClass(
                AgitoShiningLogoEntity.class, target.getBoundingBox().inflate(24));
        // Returns the passed flag of the first alive logo for this target in list order, so
        // further logos on the same target are not consulted. Triggered logos still count until
        // they are discarded.
        for (AgitoShiningLogoEntity logo : logos) {
            if (!logo.isAlive()) continue;
            if (target.getUUID().equals(logo.getTargetUUID())) return logo.isPassed();
        }
        return false;
    }

    /**
     * 命中目标后结算额外伤害 + 爆炸标记。
     * 闪耀（白色法阵）：
     *   - 已穿透法阵 → 额外 25 魔法伤害
     *   - 未穿透法阵 → 无额外魔法伤害
     *   - 均生成标记，残血（低于 1/3 最大生命）时标记到期爆炸
     * 普通：10~20 魔法伤害，残血时生成爆炸标记。
     */
    public static void onKickHit(ServerPlayer player, LivingEntity target, boolean triggerShining) {
        if (target == null) return;
        // Clears the hurt cooldown left by an earlier hit, so the magic damage below is not cut
        // down or ignored.
        target.invulnerableTime = 0;
        // 先记录命中时目标是否存活
        boolean alive = target.isAlive();

        // alive is read before any extra damage. A passed white logo adds 25 magic damage; an
        // unpassed one only logs.
        if (triggerShining) {
            if (alive && player.level() instanceof ServerLevel sl && isShiningLogoPassed(sl, target)) {
                // 已穿透法阵 → 25 魔法伤害
                target.hurt(target.damageSources().magic(), 25.0f);
                GenericHenshinMod.LOGGER.info("Agito: {} 命中 [{}]，已穿透法阵 → 25 魔法伤害生效",
                        player.getName().getString(), target.getName().getString());
            } else if (alive) {
                // 未穿透法阵 → 无额外伤害
                GenericHenshinMod.LOGGER.info("Agito: {} 命中 [{}]，未穿透法阵 → 无额外魔法伤害（只吃基础）",
                        player.getName().getString(), target.getName().getString());
            }
        } else if (alive) {
            // 普通形态：10~20 魔法伤害
            float damage = 10f + player.getRandom().nextInt(11);
            // nextInt(11) yields 0 to 10, so the normal kick deals 10 to 20 magic damage.
            target.hurt(target.damageSources().magic(), damage);
        }

        // 残血（低于 1/3 最大生命）决定标记是否爆炸
        boolean low = target.getHealth() < target.getMaxHealth() / 3.0f;
        // low is read after the extra damage: with 20 max health, 6 health is below 6.67 and
        // counts as low. A target killed by the hit has 0 health and so also counts as low. The
        // shining kick always spawns a mark and lets it explode only when low; the normal kick
        // spawns an exploding mark only when low.
        if (triggerShining) {
            spawnMark(player, target, low);
            GenericHenshinMod.LOGGER.info("Agito: {} 命中 [{}]，残血判定={}（白盘到期爆炸={}）",
                    player.getName().getString(), target.getName().getString(), low, low);
        } else if (low) {
            spawnMark(player, target, true);
            GenericHenshinMod.LOGGER.info("Agito: {} 命中 [{}]，残血判定=true → 白盘 + 40t 延迟爆炸",
                    player.getName().getString(), target.getName().getString());
        } else {
            GenericHenshinMod.LOGGER.info("Agito: {} 命中 [{}]，非残血 → 无白盘无爆炸（只吃基础+魔法）",
                    player.getName().getString(), target.getName().getString());
        }
    }

    /**
     * Puts the mark on top of the target's bounding box and passes it the target, the explode flag
     * and the owner's UUID; does nothing off a server level or if creation fails.
     */
    private static void spawnMark(ServerPlayer player, LivingEntity target, boolean shouldExplode) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        AgitoExplodeMarkEntity mark = GenericHenshinMod.AGITO_EXPLODE_MARK.get().create(sl);
        if (mark == null) return;
        mark.setPos(target.getX(), target.getY() + target.getBbHeight(), target.getZ());
        mark.setup(target, shouldExplode, player.getUUID());
        sl.addFreshEntity(mark);
    }
}
