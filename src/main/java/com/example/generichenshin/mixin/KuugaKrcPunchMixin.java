/*
 * Hooks the start of both KRC rider punch methods and hands the punch to KuugaPunchService when a
 * server-side Kuuga player is in a punch form and the used-ability tag is rider_punch or
 * ground_rider_punch, ignoring case. Any failed check lets the KRC punch proceed unchanged.
 */
package com.example.generichenshin.mixin;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.kuuga.KuugaPunchService;
import com.kelco.kamenridercraft.abilities.punches.GenericRiderPunches;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes KRC rider punches of Kuuga players in a punch form to our Kuuga punch.
 */
@Mixin(GenericRiderPunches.class)
public class KuugaKrcPunchMixin {

    @Inject(method = {"genericRiderPunch", "groundRiderPunch"}, remap = false, at = @At("HEAD"), cancellable = true)
    private static void gh$kuugaPunchFromKrc(LivingEntity entity, CallbackInfo ci) {
        if (entity == null || entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!KuugaPunchService.isKuugaContext(sp)) return;
        // The form ID is read from the item in the feet slot; isPunchForm decides whether that
        // form gets the Kuuga punch.
        String formId = KuugaPunchService.readFormId(sp, sp.getItemBySlot(EquipmentSlot.FEET));
        if (!KuugaPunchService.isPunchForm(formId)) return;

        String usedTag = KrcCompat.getUsedAbility(entity);
        // A missing tag leaves the KRC punch running.
        if (usedTag == null) return;
        if (!(usedTag.equalsIgnoreCase("rider_punch") || usedTag.equalsIgnoreCase("ground_rider_punch"))) return;

        // Cancel first so the KRC punch body does not run alongside startPunchFromKrc.
        ci.cancel();
        KuugaPunchService.startPunchFromKrc(sp);
    }
}
