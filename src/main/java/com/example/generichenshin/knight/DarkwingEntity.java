package com.example.generichenshin.knight;

import com.example.generichenshin.ryuki.ContractMonsterEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 黑暗翼 Darkwing：夜骑的契约兽。契约降临冲撞面朝方向的敌人（6 点伤害），20 tick 后消失；
 * 终极降临在第 20 tick 召唤、随行 40 tick，与 knight_final_vent 动画（60 tick）同时结束。
 */
public class DarkwingEntity extends ContractMonsterEntity {
    public DarkwingEntity(EntityType<?> type, Level level) {
        super(type, level, 20, 40, 1.0, 6.0F, 0, ParticleTypes.SMOKE);
    }
}
