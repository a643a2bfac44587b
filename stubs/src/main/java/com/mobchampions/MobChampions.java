// Stand-in for the Mob Champions mod: while it is named loaded, a mob that joins the world is made a champion and put
// in a champion's gear, a full iron armor set, in the server's queued work right after it joins.
package com.mobchampions;

import net.minecraft.server.TickTask;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "mobchampions")
public final class MobChampions {
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!ModList.get().isLoaded("mobchampions") || event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        var server = event.getLevel().getServer();
        server.tell(new TickTask(server.getTickCount(), () -> {
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            mob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
            mob.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
            mob.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
        }));
    }

    private MobChampions() { }
}
