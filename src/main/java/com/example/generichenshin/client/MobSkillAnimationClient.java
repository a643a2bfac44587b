package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.MobSkillAnimationPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 怪物骑士技能动画：按实体 ID 记录正在播放的动画名。
 *
 * <p>The player animation layer only exists on players, so a mob's animation is kept here, like the stab pose in
 * KuugaStabPoseClient; a new packet for the same mob replaces it.</p>
 */
public final class MobSkillAnimationClient {

    private static final Map<Integer, String> PLAYING = new ConcurrentHashMap<>();

    private MobSkillAnimationClient() {
    }

    public static void handle(MobSkillAnimationPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var level = Minecraft.getInstance().level;
            if (level == null || level.getEntity(p.entityId()) == null) return;
            PLAYING.put(p.entityId(), p.animationName());
            GenericHenshinMod.LOGGER.info("Mob skill animation '{}' -> entity {}", p.animationName(), p.entityId());
        });
    }

    /**
     * The animation the mob is playing, or null. Entries of mobs no longer in the client level are dropped here.
     */
    public static String getAnimation(int entityId) {
        var level = Minecraft.getInstance().level;
        if (level == null || level.getEntity(entityId) == null) {
            PLAYING.remove(entityId);
            return null;
        }
        return PLAYING.get(entityId);
    }
}
