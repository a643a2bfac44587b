// Stand-in for the KRC rider mod: the ability meter attributes.
package com.kelco.kamenridercraft.world.attribute;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Attributes {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "kamenridercraft");
    /** The energy abilities are paid from; kept in the base value. */
    public static final DeferredHolder<Attribute, Attribute> ABILITY_METER = ATTRIBUTES.register("ability_meter",
            () -> new Attribute("attribute.name.kamenridercraft.ability_meter", 300, 0, 10000));
    /** The level the meter refills to. */
    public static final DeferredHolder<Attribute, Attribute> MAX_ABILITY_METER = ATTRIBUTES.register("max_ability_meter",
            () -> new Attribute("attribute.name.kamenridercraft.max_ability_meter", 300, 0, 10000));

    private Attributes() { }
}
