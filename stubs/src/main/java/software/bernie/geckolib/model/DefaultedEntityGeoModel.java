// Stand-in for GeckoLib: an entity model whose files are named after it: <ns>:geo/entity/<name>.geo.json,
// <ns>:textures/entity/<name>.png and <ns>:animations/entity/<name>.animation.json.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;

    /**
     * Only this one-argument form exists here; GeckoLib also has a form taking a flag that makes
     * the model turn its head.
     */
    public DefaultedEntityGeoModel(ResourceLocation assetSubpath) {
        String ns = assetSubpath.getNamespace(), name = assetSubpath.getPath();
        this.model = ResourceLocation.fromNamespaceAndPath(ns, "geo/entity/" + name + ".geo.json");
        this.texture = ResourceLocation.fromNamespaceAndPath(ns, "textures/entity/" + name + ".png");
        this.animation = ResourceLocation.fromNamespaceAndPath(ns, "animations/entity/" + name + ".animation.json");
    }

    @Override public ResourceLocation getModelResource(T animatable) { return model; }
    @Override public ResourceLocation getTextureResource(T animatable) { return texture; }
    @Override public ResourceLocation getAnimationResource(T animatable) { return animation; }
}
