package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class AbilityMeterService {
    private AbilityMeterService() {
    }

    /**
     * Returns true only when the charge went through; callers act on the ability only then. A
     * missing meter attribute is logged and refused, so nothing is spent.
     */
    public static boolean consume(ServerPlayer player, double cost, String tag, String abilityName) {
        AttributeInstance meter = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (meter == null) {
            GenericHenshinMod.LOGGER.info("{}: [energy] {} attr=null", tag, abilityName);
            return false;
        }
        double shown = meter.getValue();
        double base  = meter.getBaseValue();
        // 判断与扣减都以 getValue()（含 modifier）为准
        if (shown < cost) {
            GenericHenshinMod.LOGGER.info("{}: [energy] {} REJECT base={} shown={} cost={}", tag, abilityName, base, shown, cost);
            return false;
        }
        // The cost comes off the base, so the shown value drops by the full cost. Example: base 50
        // with a +20 modifier shows 70; cost 30 sets base to 20, which shows 40 while the modifier
        // remains.
        meter.setBaseValue(base - cost);
        GenericHenshinMod.LOGGER.info("{}: [energy] {} OK cost={} meter {} -> {} (base={})", tag, abilityName, cost, shown, shown - cost, meter.getBaseValue());
        return true;
    }
}
