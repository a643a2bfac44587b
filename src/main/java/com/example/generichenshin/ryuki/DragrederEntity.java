/*
 * Gives the shared contract-monster behaviour the Dragreder's numbers: a 0.6-block step per tick
 * and a flame trail.
 */
package com.example.generichenshin.ryuki;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 无双龙 Dragreder：龙骑的契约兽。契约降临 50 tick 后消失，终极降临随行 170 tick，
 * 每次冲击 8 点伤害并点燃目标 5 秒。
 */
public class DragrederEntity extends ContractMonsterEntity {
    public DragrederEntity(EntityType<?> type, Level level) {
        super(type, level, 50, 170, 0.6, 8.0F, 5, ParticleTypes.FLAME);
    }
}
