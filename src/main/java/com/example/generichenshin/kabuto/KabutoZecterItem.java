package com.example.generichenshin.kabuto;

import net.minecraft.world.item.Item;

/**
 * 甲斗 ZECTER 道具：变身中由 {@link KabutoZecterEntity} 飞入主手的临时道具
 * （带 generic_henshin_temp 标记，变身结束时由 KabutoHenshinController.restoreMainHand 收回）。
 * Its look comes from KabutoZecterClientSetup's item extension.
 */
public class KabutoZecterItem extends Item {
    public KabutoZecterItem(Properties properties) {
        super(properties);
    }
}
