/*
 * Spawns a hit effect on the server when a living entity has taken damage whose direct source
 * entity is a server player. Only getDirectEntity is checked, so damage delivered through another
 * entity, such as a projectile, does not trigger it.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.vfx.GhVfxManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class DamageVfxService {
    private DamageVfxService() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (!(victim.level() instanceof ServerLevel level)) return;
        if (!(event.getSource().getDirectEntity() instanceof ServerPlayer)) return;
        GhVfxManager.spawnHit(level, victim);
    }
}
