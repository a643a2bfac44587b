package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 甲斗子弹时间（BULLET）：甲斗形态按拳键，借 Timeclock 把世界放慢 kabutoBulletDurationTicks，
 * 到期由服务端 tick 恢复原速。Disabled, or without Timeclock, it declines and the generic punch runs.
 */
public final class KabutoBulletService {
    /** World time scale while the bullet time runs. */
    private static final float BULLET_TIME_SCALE = 0.2F;

    /** Running bullet times: the slowed level and the server tick they end on. */
    private record Bullet(Level level, int endTick) {}

    private static final Map<UUID, Bullet> ACTIVE = new ConcurrentHashMap<>();

    private KabutoBulletService() {}

    /** A press while the player's bullet time runs is swallowed. */
    public static boolean tryBulletTime(ServerPlayer player) {
        if (!HenshinConfig.isKabutoBulletEnabled()) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String rider = KrcCompat.getRiderName(belt.getItem());
        if (rider == null || !rider.toLowerCase().contains("kabuto") || !KrcCompat.isTransformed(player)) return false;
        if (!TimeclockCompat.isAvailable()) return false;
        if (ACTIVE.containsKey(player.getUUID())) return true;
        if (!TimeclockCompat.setTimeScale(player.level(), BULLET_TIME_SCALE)) return false;
        int duration = HenshinConfig.getKabutoBulletDurationTicks();
        ACTIVE.put(player.getUUID(), new Bullet(player.level(), player.server.getTickCount() + duration));
        GenericHenshinMod.LOGGER.info("KabutoBullet: {} BULLET for {}t (form={})",
                player.getName().getString(), duration, getCurrentFormRegName(player));
        return true;
    }

    /** Restores the time scale when a bullet time runs out, once no other one holds that level. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        for (Map.Entry<UUID, Bullet> e : ACTIVE.entrySet()) {
            if (now < e.getValue().endTick()) continue;
            ACTIVE.remove(e.getKey());
            Level level = e.getValue().level();
            if (ACTIVE.values().stream().noneMatch(b -> b.level() == level)) {
                TimeclockCompat.resetTimeScale(level);
            }
            GenericHenshinMod.LOGGER.info("KabutoBullet: {} bullet time over", e.getKey());
        }
    }

    /**
     * Registry id of the belt's current form: the first filled slot (0 to 5) that is not a base
     * form, else the first base form; "" without a belt.
     */
    public static String getCurrentFormRegName(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return "";
        List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
        for (int i = 0; i < 6; i++) {
            String id = KrcCompat.getFormItemId(belt, i);
            if (id != null && !id.isEmpty() && !base.contains(id)) return id;
        }
        return base.isEmpty() ? "" : base.get(0);
    }
}
