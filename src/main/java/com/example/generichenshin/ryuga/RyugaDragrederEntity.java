package com.example.generichenshin.ryuga;

import com.example.generichenshin.ryuki.ContractMonsterEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 龙牙的黑龙（Dragblacker）：与无双龙同样的时序与冲击，黑烟拖尾。
 * Not a DragrederEntity subclass, so Ryuki's advent cleanup never discards it.
 */
public class RyugaDragrederEntity extends ContractMonsterEntity {
    public RyugaDragrederEntity(EntityType<?> type, Level level) {
        super(type, level, 50, 170, 0.6, 8.0F, 5, ParticleTypes.LARGE_SMOKE);
    }
}
