// Stand-in for Minecraft: extra codecs with value checks.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<Float> POSITIVE_FLOAT = Codec.FLOAT.validate(f -> f > 0 ? DataResult.success(f) : DataResult.error("Value must be positive: " + f));

    private ExtraCodecs() { }
}
