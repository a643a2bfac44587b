/*
 * Holds an immutable parameter set for the pixel particle: start and end colour, a three-point
 * size curve with a midpoint, start and end alpha, lifetime, gravity and a motion scale. Each
 * particle type gets two serializers. The map codec requires all eleven named fields. The packet
 * codec writes the same eleven values as fixed-width ints and floats in declaration order. Neither
 * serializer stores the type; it is supplied when the codec is created and attached to everything
 * decoded.
 */
package com.example.generichenshin.vfx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class GhVfxParticleOptions implements ParticleOptions {
	private final ParticleType<GhVfxParticleOptions> type;
	/**
	 * Packed as 0xRRGGBB by GhVfxManager, for example 0xFFB203 for the end colour.
	 */
	private final int colorStart;
	private final int colorEnd;
	private final float scaleStart;
	private final float scaleMid;
	private final float scaleEnd;
	private final int midPoint;
	private final float alphaStart;
	private final float alphaEnd;
	private final int lifetime;
	private final float gravity;
	private final float motionScale;

	/**
	 * Stores every value as given with no range checks, so negative lifetimes or alphas outside
	 * 0–1 pass through.
	 */
	public GhVfxParticleOptions(
			ParticleType<GhVfxParticleOptions> type,
			int colorStart,
			int colorEnd,
			float scaleStart,
			float scaleMid,
			float scaleEnd,
			int midPoint,
			float alphaStart,
			float alphaEnd,
			int lifetime,
			float gravity,
			float motionScale
	) {
		this.type = type;
		this.colorStart = colorStart;
		this.colorEnd = colorEnd;
		this.scaleStart = scaleStart;
		this.scaleMid = scaleMid;
		this.scaleEnd = scaleEnd;
		this.midPoint = midPoint;
		this.alphaStart = alphaStart;
		this.alphaEnd = alphaEnd;
		this.lifetime = lifetime;
		this.gravity = gravity;
		this.motionScale = motionScale;
	}

	@Override
	public ParticleType<GhVfxParticleOptions> getType() {
		return type;
	}

	public int getColorStart() {
		return colorStart;
	}

	public int getColorEnd() {
		return colorEnd;
	}

	public float getScaleStart() {
		return scaleStart;
	}

	public float getScaleMid() {
		return scaleMid;
	}

	public float getScaleEnd() {
		return scaleEnd;
	}

	public int getMidPoint() {
		return midPoint;
	}

	public float getAlphaStart() {
		return alphaStart;
	}

	public float getAlphaEnd() {
		return alphaEnd;
	}

	public int getLifetime() {
		return lifetime;
	}

	public float getGravity() {
		return gravity;
	}

	public float getMotionScale() {
		return motionScale;
	}

	/**
	 * Every key uses fieldOf, so a map missing any of the eleven fails to decode instead of taking
	 * a default. Eleven fields is within RecordCodecBuilder's group limit of sixteen.
	 */
	public static MapCodec<GhVfxParticleOptions> createCodec(ParticleType<GhVfxParticleOptions> particleType) {
		return RecordCodecBuilder.mapCodec(instance -> instance.group(
				Codec.INT.fieldOf("color_start").forGetter(GhVfxParticleOptions::getColorStart),
				Codec.INT.fieldOf("color_end").forGetter(GhVfxParticleOptions::getColorEnd),
				Codec.FLOAT.fieldOf("scale_start").forGetter(GhVfxParticleOptions::getScaleStart),
				Codec.FLOAT.fieldOf("scale_mid").forGetter(GhVfxParticleOptions::getScaleMid),
				Codec.FLOAT.fieldOf("scale_end").forGetter(GhVfxParticleOptions::getScaleEnd),
				Codec.INT.fieldOf("mid_point").forGetter(GhVfxParticleOptions::getMidPoint),
				Codec.FLOAT.fieldOf("alpha_start").forGetter(GhVfxParticleOptions::getAlphaStart),
				Codec.FLOAT.fieldOf("alpha_end").forGetter(GhVfxParticleOptions::getAlphaEnd),
				Codec.INT.fieldOf("lifetime").forGetter(GhVfxParticleOptions::getLifetime),
				Codec.FLOAT.fieldOf("gravity").forGetter(GhVfxParticleOptions::getGravity),
				Codec.FLOAT.fieldOf("motion_scale").forGetter(GhVfxParticleOptions::getMotionScale)
		).apply(instance, (start, end, scaleStart, scaleMid, scaleEnd, midPoint, alphaStart, alphaEnd, lifetime, gravity, motionScale) ->
				new GhVfxParticleOptions(
						particleType,
						start,
						end,
						scaleStart.floatValue(),
						scaleMid.floatValue(),
						scaleEnd.floatValue(),
						midPoint,
						alphaStart.floatValue(),
						alphaEnd.floatValue(),
						lifetime,
						gravity.floatValue(),
						motionScale.floatValue()
				)
		));
	}

	/**
	 * Uses a hand-written stream codec in which decode must read fields in exactly the order
	 * encode writes them. A skipped or swapped read shifts every later value. Each message is 44
	 * bytes: four 4-byte ints (both colours, midPoint, lifetime) and seven 4-byte floats.
	 */
	public static StreamCodec<RegistryFriendlyByteBuf, GhVfxParticleOptions> createPacketCodec(ParticleType<GhVfxParticleOptions> particleType) {
		return new StreamCodec<>() {
			@Override
			public GhVfxParticleOptions decode(RegistryFriendlyByteBuf buffer) {
				int colorStart = buffer.readInt();
				int colorEnd = buffer.readInt();
				float scaleStart = buffer.readFloat();
				float scaleMid = buffer.readFloat();
				float scaleEnd = buffer.readFloat();
				int midPoint = buffer.readInt();
				float alphaStart = buffer.readFloat();
				float alphaEnd = buffer.readFloat();
				int lifetime = buffer.readInt();
				float gravity = buffer.readFloat();
				float motionScale = buffer.readFloat();
				return new GhVfxParticleOptions(
						particleType,
						colorStart,
						colorEnd,
						scaleStart,
						scaleMid,
						scaleEnd,
						midPoint,
						alphaStart,
						alphaEnd,
						lifetime,
						gravity,
						motionScale
				);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, GhVfxParticleOptions options) {
				buffer.writeInt(options.getColorStart());
				buffer.writeInt(options.getColorEnd());
				buffer.writeFloat(options.getScaleStart());
				buffer.writeFloat(options.getScaleMid());
				buffer.writeFloat(options.getScaleEnd());
				buffer.writeInt(options.getMidPoint());
				buffer.writeFloat(options.getAlphaStart());
				buffer.writeFloat(options.getAlphaEnd());
				buffer.writeInt(options.getLifetime());
				buffer.writeFloat(options.getGravity());
				buffer.writeFloat(options.getMotionScale());
			}
		};
	}
}
