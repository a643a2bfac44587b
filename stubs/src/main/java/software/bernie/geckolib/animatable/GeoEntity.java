// Stand-in for GeckoLib: an animated entity.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable { }
