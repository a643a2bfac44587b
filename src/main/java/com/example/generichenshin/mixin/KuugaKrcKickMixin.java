/*
 * Cancels the KRC generic rider kick at its start and runs KuugaKickController's kick instead, but
 * only on the server, for a ServerPlayer in a Kuuga context whose used-ability tag reads
 * rider_kick in any letter case. Any other entity, side or tag lets the KRC kick run as usual.
 */
package com.example.generichenshin.mixin;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.kuuga.KuugaKickController;
import com.example.generichenshin.kuuga.KuugaPunchService;
import com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes KRC rider kicks of Kuuga players to our Kuuga kick.
 */
@Mixin(GenericRiderKicks.class)
public class KuugaKrcKickMixin {

    @Inject(method = "genericRiderKick", remap = false, at = @At("HEAD"), cancellable = true)
    private static void gh$kuugaKickFromKrc(LivingEntity entity, CallbackInfo ci) {
        // Returning without cancelling leaves the KRC kick untouched.
        if (entity == null || entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!KuugaPunchService.isKuugaContext(sp)) return;

        // Only intercept when the used-ability tag says rider_kick.
        String usedTag = KrcCompat.getUsedAbility(entity);
        if (usedTag == null || !usedTag.equalsIgnoreCase("rider_kick")) return;

        // Cancelling before starting the Kuuga kick keeps the KRC kick body from also running on
        // this call.
        ci.cancel();
        KuugaKickController.startKickFromKrc(sp);
    }
}
