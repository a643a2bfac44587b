// Stand-in for Minecraft: the client's side of attacking and using. Each action posts its client event, then
// runs on the server as this client's server player: its events, the hit, the item's use.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private static ServerPlayer onServer(Player player) { return player instanceof LocalPlayer lp ? lp.getServerPlayer() : (ServerPlayer) player; }

    /** On the server: AttackEntityEvent, then, unless cancelled, a hit for the player's attack damage; a hit on a living thing wears the held item by 1. */
    public void attack(Player player, Entity target) {
        ServerPlayer sp = onServer(player);
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(sp, target)).isCanceled()) return;
        if (target.hurt(sp.damageSources().playerAttack(sp), (float) sp.getAttributeValue(Attributes.ATTACK_DAMAGE))
                && target instanceof LivingEntity) sp.getMainHandItem().hurtAndBreak(1, sp, EquipmentSlot.MAINHAND);
        sp.swing(InteractionHand.MAIN_HAND);
    }

    /** EntityInteract on the client, then on the server; a cancelled one takes the click. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target)).isCanceled()) return InteractionResult.SUCCESS;
        ServerPlayer sp = onServer(player);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(sp, hand, target)).isCanceled()) return InteractionResult.SUCCESS;
        return InteractionResult.PASS;
    }

    /** RightClickBlock on the client, then on the server; a cancelled one takes the click. */
    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit)).isCanceled()) return InteractionResult.SUCCESS;
        ServerPlayer sp = onServer(player);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(sp, hand, hit.getBlockPos(), hit)).isCanceled()) return InteractionResult.SUCCESS;
        return InteractionResult.PASS;
    }

    /**
     * RightClickItem on the client, then on the server, where the item is used unless the event was cancelled; the
     * use's result goes into the hand. Nothing happens while the item cools down.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.getItemInHand(hand).isEmpty() || player.getCooldowns().isOnCooldown(player.getItemInHand(hand).getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem client = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (client.isCanceled()) return client.getCancellationResult();
        ServerPlayer sp = onServer(player);
        PlayerInteractEvent.RightClickItem server = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(sp, hand));
        if (server.isCanceled()) return server.getCancellationResult();
        ItemStack stack = sp.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.use(sp.level(), sp, hand);
        sp.setItemInHand(hand, result.getObject());
        return result.getResult();
    }
}
