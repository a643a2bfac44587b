// Stand-in for Minecraft: the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    public AttributeMap(Map<Holder<Attribute>, Double> baseValues) {
        baseValues.forEach((attr, base) -> {
            // The dirty callback does nothing here; Minecraft's map records changed attributes for
            // syncing.
            AttributeInstance inst = new AttributeInstance(attr, a -> { });
            inst.setBaseValue(base);
            attributes.put(attr, inst);
        });
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) { return attributes.get(attribute); }
    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.getValue();
    }
}
