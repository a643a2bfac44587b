// Stand-in for GeckoLib: helpers.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    /**
     * Builds the same cache type for every animatable; GeckoLib picks a singleton or per-instance
     * cache by type.
     */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) { return new AnimatableInstanceCache(animatable); }

    private GeckoLibUtil() { }
}
