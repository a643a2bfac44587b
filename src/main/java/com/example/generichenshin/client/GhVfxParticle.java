/*
 * General-purpose particle configured entirely by GhVfxParticleOptions: lifetime, motion scale,
 * gravity, start and end colour and alpha, and a three-point size curve. The constructor
 * randomises the spawn speed and applies the starting colour, alpha and size. Each tick runs the
 * base update, then computes progress as age over lifetime. From that progress it chooses the
 * sprite frame and interpolates size, alpha and colour, then adds its own gravity and drag to the
 * vertical speed.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhVfxParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public class GhVfxParticle extends TextureSheetParticle {
    private final SpriteSet spriteSet;
    private final GhVfxParticleOptions options;
    private final boolean animated;
    private final float quadBase;

    protected GhVfxParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                     double zSpeed, GhVfxParticleOptions options, SpriteSet spriteSet, boolean animated, float quadBase) {
        super(level, x, y, z);
        this.spriteSet = spriteSet;
        this.options = options;
        this.animated = animated;
        this.quadBase = quadBase;
        this.lifetime = options.getLifetime();
        float motionScale = options.getMotionScale();
        // Each axis gets its own random multiplier in the range [motionScale, motionScale + 0.5).
        // For example, motionScale 1 with a speed of 0.2 gives 0.2 up to just under 0.3.
        this.xd = xSpeed * (motionScale + this.random.nextFloat() * 0.5F);
        this.yd = ySpeed * (motionScale + this.random.nextFloat() * 0.5F);
        this.zd = zSpeed * (motionScale + this.random.nextFloat() * 0.5F);
        int colorStart = options.getColorStart();
        int colorEnd = options.getColorEnd();
        // Colours are 0xRRGGBB ints split by shift and mask. For example, 0xFF8000 becomes 1.0,
        // about 0.502, and 0.
        this.setColor((colorStart >> 16 & 0xFF) / 255.0F, (colorStart >> 8 & 0xFF) / 255.0F, (colorStart & 0xFF) / 255.0F);
        this.setAlpha(options.getAlphaStart());
        if (animated) {
            this.setSpriteFromAge(spriteSet);
        } else {
            // Non-animated particles always show the first frame of the set.
            this.setSprite(spriteSet.get(0, 1));
        }
        // Starts at the scaleStart size, so the first frame already has the curve's starting size.
        this.applyScale(0.0F);
    }

    // Scales start -> mid -> end, with the midpoint given in percent of the lifetime
    private void applyScale(float progress) {
        // The midpoint is converted from percent to a fraction, with a floor of 0.01 so the first
        // branch never divides by zero. For example, with midpoint 50 and progress 0.75, the
        // second branch runs with t = 0.5 between the mid and end sizes.
        float midPoint = Math.max(0.01F, this.options.getMidPoint() / 100.0F);
        float scale;
        if (progress <= midPoint) {
            scale = Mth.lerp(progress / midPoint, this.options.getScaleStart(), this.options.getScaleMid());
        } else {
            scale = Mth.lerp((progress - midPoint) / (1.0F - midPoint), this.options.getScaleMid(), this.options.getScaleEnd());
        }
        // The floor keeps the quad from collapsing to zero or going negative when a scale is zero
        // or negative.
        this.quadSize = Math.max(0.001F, scale * this.quadBase);
    }

    @Override
    public void tick() {
        super.tick();
        // A lifetime of zero or less is treated as finished, so the end values apply instead of
        // dividing by zero.
        float progress = this.lifetime <= 0 ? 1.0F : (float)this.age / this.lifetime;
        if (this.animated) {
            this.setSprite(this.spriteSet.get(this.age, this.lifetime));
        }
        this.applyScale(progress);
        this.setAlpha(Mth.lerp(progress, this.options.getAlphaStart(), this.options.getAlphaEnd()));
        int colorStart = this.options.getColorStart();
        int colorEnd = this.options.getColorEnd();
        this.setColor(
                Mth.lerp(progress, (colorStart >> 16 & 0xFF) / 255.0F, (colorEnd >> 16 & 0xFF) / 255.0F),
                Mth.lerp(progress, (colorStart >> 8 & 0xFF) / 255.0F, (colorEnd >> 8 & 0xFF) / 255.0F),
                Mth.lerp(progress, (colorStart & 0xFF) / 255.0F, (colorEnd & 0xFF) / 255.0F)
        );
        // Extra vertical pull of 0.04 per unit of option gravity, followed by 2% drag. Both run
        // after the base update, so they take effect on the next tick's movement.
        this.yd -= this.options.getGravity() * 0.04F;
        this.yd *= 0.98F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static ParticleProvider<GhVfxParticleOptions> pixelProvider(SpriteSet spriteSet) {
        // The particle options are passed in as type and become this particle's settings.
        return (type, level, x, y, z, xSpeed, ySpeed, zSpeed) -> new GhVfxParticle(
                level, x, y, z, xSpeed, ySpeed, zSpeed, type, spriteSet, false, 0.35F);
    }
}
