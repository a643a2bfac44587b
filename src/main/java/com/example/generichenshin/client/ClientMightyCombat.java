/*
 * Turns empty-handed clicks into combat requests sent to the server: left clicks send
 * MightyCombatPacket with 0 and right clicks send it with 1. Every handler first requires
 * canCombat, which needs an empty main hand plus either a mask reported by KrcCuriosDelightCompat
 * or all four armor slots filled. Holding shift suppresses the packet in every handler except the
 * entity one. Block right-clicks also pass through isInteractiveBlock, so usable blocks keep their
 * normal behaviour. Right-clicking a monster sends packet 1 and cancels the normal interaction
 * with it.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.compat.KrcCuriosDelightCompat;
import com.example.generichenshin.network.MightyCombatPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.CauldronBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FletchingTableBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientMightyCombat {
    private ClientMightyCombat() {
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        Player player = event.getEntity();
        // Sneaking lets the player click without sending a combat request.
        if (canCombat(player) && !player.isShiftKeyDown()) {
            PacketDistributor.sendToServer(new MightyCombatPacket(0));
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        // Only the START action on the client sends. The later mining actions of the same click, and
        // the server's own START event in single-player, would otherwise send more packets.
        if (player.level().isClientSide() && canCombat(player) && !player.isShiftKeyDown() && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            PacketDistributor.sendToServer(new MightyCombatPacket(0));
        }
    }

    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        Player player = event.getEntity();
        // The event comes once per empty hand; only the main hand's sends.
        if (event.getHand() == InteractionHand.MAIN_HAND && canCombat(player) && !player.isShiftKeyDown()) {
            PacketDistributor.sendToServer(new MightyCombatPacket(1));
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Right-clicks on usable blocks are left alone, so doors, containers and the like still
        // work with an empty hand. Only the main hand's event on the client sends, as the event
        // comes per hand and again on the server in single-player.
        if (event.getHand() == InteractionHand.MAIN_HAND && player.level().isClientSide()
                && canCombat(player) && !player.isShiftKeyDown() && !isInteractiveBlock(player, event.getPos())) {
            PacketDistributor.sendToServer(new MightyCombatPacket(1));
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only monsters are hit, and shift is not checked here. Cancelling stops the normal
        // interaction with that entity. Other entities interact as usual. The event comes per
        // hand; only the main hand's sends, both hands' are cancelled.
        if (canCombat(event.getEntity()) && event.getTarget() instanceof Monster) {
            // setCanceled runs for each hand's event, so neither hand interacts with the monster,
            // while only the main hand sends a packet.
            if (event.getHand() == InteractionHand.MAIN_HAND) PacketDistributor.sendToServer(new MightyCombatPacket(1));
            event.setCanceled(true);
        }
    }

    private static boolean isInteractiveBlock(Player player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (state.hasBlockEntity()) return true; // 带方块实体的方块（箱子/熔炉/酿造台等）视为可交互
        Block block = state.getBlock();

        // Blocks with no block entity that still respond to a right click. Any other block clicked
        // with an empty main hand sends packet 1.
        return block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock
                || block instanceof ButtonBlock
                || block instanceof LeverBlock
                || block instanceof RepeaterBlock
                || block instanceof ComparatorBlock
                || block instanceof DaylightDetectorBlock
                || block instanceof RedStoneWireBlock
                || block instanceof NoteBlock
                || block instanceof BedBlock
                || block instanceof CakeBlock
                || block instanceof CandleCakeBlock
                || block instanceof CampfireBlock
                || block instanceof AnvilBlock
                || block instanceof EnchantingTableBlock
                || block instanceof StonecutterBlock
                || block instanceof LoomBlock
                || block instanceof SmithingTableBlock
                || block instanceof FletchingTableBlock
                || block instanceof CartographyTableBlock
                || block instanceof GrindstoneBlock
                || block instanceof LecternBlock
                || block instanceof ComposterBlock
                || block instanceof CauldronBlock
                || block instanceof ShulkerBoxBlock
                || block instanceof JukeboxBlock
                || block instanceof BellBlock
                || block instanceof FlowerPotBlock
                || block instanceof ScaffoldingBlock;
    }

    private static boolean canCombat(Player player) {
        // With a mask equipped the armor slots are not checked, and only the empty main hand is
        // required.
        if (KrcCuriosDelightCompat.hasMaskEquipped(player)) {
            return player.getMainHandItem().isEmpty();
        }
        // Without a mask, all four armor slots must hold something. Their contents are not
        // checked, and the main hand must be empty.
        return !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty()
                && player.getMainHandItem().isEmpty();
    }
}
