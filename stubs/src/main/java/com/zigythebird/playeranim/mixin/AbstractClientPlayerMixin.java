// Stand-in for the player animation library: its mixin that makes every client player an IAnimatedPlayer.
package com.zigythebird.playeranim.mixin;

import com.zigythebird.playeranim.accessors.IAnimatedPlayer;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = AbstractClientPlayer.class, remap = false)
public abstract class AbstractClientPlayerMixin implements IAnimatedPlayer {
}
