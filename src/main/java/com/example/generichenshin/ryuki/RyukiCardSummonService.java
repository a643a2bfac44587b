/*
 * Validates a card-driven summon and spawns one DragrederEntity next to a server player.
 * serverSummon takes the card from the main hand, or else the off hand, and then runs its checks
 * in a fixed order: cooldown, Ryuki form, drag visor in inventory, and last, energy. Each failed
 * check returns early, and energy is consumed only after the first three pass, so a player refused
 * for a missing form or visor loses nothing. isRyukiTransformed reads the feet-slot belt through
 * KrcCompat, and for a Decade belt it asks currentFormId for the active form.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.AbilityMeterService;
import com.kelco.kamenridercraft.item.ModdedItemCore;
import com.kelco.kamenridercraft.item.heisei_phase_1.RyukiRiderItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 龙之卡牌召唤无双龙（DragrederEntity）的服务端逻辑。
 *
 * <p>前置条件：手持龙 ADVENT 卡、卡牌不在冷却、已变身龙骑、背包有龙召机、能量足够（创造模式豁免）。
 */
public final class RyukiCardSummonService {

	/** 召唤冷却（tick）：500 = 25 秒 */
	private static final int SUMMON_COOLDOWN = 500;
	/** 召唤能量消耗 */
	private static final double SUMMON_ENERGY_COST = 200;
	/** 召唤时播放的音效 ID */
	private static final ResourceLocation SUMMON_SOUND =
		ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");

	private RyukiCardSummonService() {}

	/**
	 * 服务端召唤逻辑：检查前置条件后在玩家位置生成 DragrederEntity，
	 * 播放粒子与音效，并让卡牌进入冷却。
	 */
	public static void serverSummon(ServerPlayer player) {
		// The main hand wins when both hands hold a card. The cooldown is set on the item type
		// actually found, and the two accepted card items keep separate cooldowns.
		Item cardItem = null;
		ItemStack main = player.getMainHandItem();
		ItemStack off = player.getOffhandItem();
		if (isDragrederCard(main.getItem())) {
			cardItem = main.getItem();
		} else if (isDragrederCard(off.getItem())) {
			cardItem = off.getItem();
		}
		if (cardItem == null) {
			// 手里没龙卡 → 静默返回
			return;
		}

		// ── 冷却检查 ──
		if (player.getCooldowns().isOnCooldown(cardItem)) {
			GenericHenshinMod.LOGGER.info(
				"RyukiCardSummon: {} 卡冷却中，拒绝召唤", player.getName().getString());
			return;
		}

		// ── 前置 ①：变身检查 ──
		if (!isRyukiTransformed(player)) {
			GenericHenshinMod.LOGGER.info(
				"RyukiCardSummon: {} 未变身龙骑，拒绝召唤", player.getName().getString());
			player.sendSystemMessage(Component.translatable(
				"message.generic_henshin.dragreder_need_form"));
			return;
		}

		// ── 前置 ②：龙召机检查 ──
		if (!hasDragVisor(player)) {
			GenericHenshinMod.LOGGER.info(
				"RyukiCardSummon: {} 背包无龙召机，拒绝召唤", player.getName().getString());
			player.sendSystemMessage(Component.translatable(
				"message.generic_henshin.dragreder_no_visor"));
			return;
		}

		// ── 前置 ③：能量检查（创造模式豁免） ──
		if (!player.isCreative()) {
			// When consume returns false, the insufficient-energy message goes to the action bar
			// (overlay flag true) instead of chat.
			if (!AbilityMeterService.consume(player, SUMMON_ENERGY_COST,
					"RyukiCard", "summon")) {
				player.displayClientMessage(Component.translatable(
					"message.generic_henshin.energy_insufficient"), true);
				return;
			}
		}

		Level level = player.level();
		if (!(level instanceof ServerLevel)) return;
		ServerLevel serverLevel = (ServerLevel) level;

		// The entity spawns 1.5 blocks above the player's feet, facing the player's yaw with pitch
		// 0. The particles below use the same point.
		DragrederEntity dragreder = new DragrederEntity(
			GenericHenshinMod.DRAGREDER.get(), serverLevel);
		// 绑定召唤者
		dragreder.setup(player.getUUID(), ContractMonsterEntity.MODE_CARD);
		dragreder.moveTo(player.getX(), player.getY() + 1.5, player.getZ(),
			player.getYRot(), 0.0f);
		serverLevel.addFreshEntity(dragreder);

		// 粒子特效：单次爆炸 + 闪光
		serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
			player.getX(), player.getY() + 1.5, player.getZ(),
			1, 0.0, 0.0, 0.0, 0.0);
		serverLevel.sendParticles(ParticleTypes.GLOW,
			player.getX(), player.getY() + 1.5, player.getZ(),
			30, 0.5, 0.6, 0.5, 0.05);

		// 音效
		serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
			SoundEvent.createVariableRangeEvent(SUMMON_SOUND),
			SoundSource.PLAYERS, 1.0F, 1.0F);

		// 冷却 25 秒
		player.getCooldowns().addCooldown(cardItem, SUMMON_COOLDOWN);

		player.sendSystemMessage(Component.translatable(
			"message.generic_henshin.dragreder_summoned"));
		GenericHenshinMod.LOGGER.info("RyukiCardSummon: {} 无双龙降临卡召唤无双龙（30s，冷却 {}t）",
			player.getName().getString(), SUMMON_COOLDOWN);
	}

	/**
	 * 是否为 KRC 龙 ADVENT 卡。
	 */
	public static boolean isDragrederCard(Item item) {
		if (item == null) return false;
		// Returns false before any item supplier is touched if the compat layer did not
		// initialise. Any failure resolving the two items also counts as not a card.
		if (!KrcCompat.ensureInit()) return false;
		try {
			return item == ModdedItemCore.DRAGREDER.get()
				|| item == RyukiRiderItems.DRAGREDER_ADVENT.get();
		} catch (Throwable ignored) {
			return false;
		}
	}

	/** 前置 ①：玩家是否已变身 Ryuki/Decade 龙骑。 */
	private static boolean isRyukiTransformed(ServerPlayer player) {
		if (!KrcCompat.isTransformed(player)) return false;
		try {
			ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
			if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
			String riderName = KrcCompat.getRiderName(belt.getItem());
			if (riderName == null) return false;
			// Matching is case-insensitive. For example, a belt named "Decade" passes only if the
			// resolved form id contains "ryuki".
			String lower = riderName.toLowerCase();
			// Ryuki 腰带直接命中
			if (lower.contains("ryuki")) return true;
			// Decade 不代表 Ryuki——解析当前变身形态是否为 Ryuki
			if (lower.contains("decade")) {
				String form = currentFormId(player, belt);
				return form != null && form.toLowerCase().contains("ryuki");
			}
			return false;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/** 前置 ②：背包是否持有龙召机（DRAG_VISOR 或 DRAG_VISOR_ZWEI）。 */
	private static boolean hasDragVisor(ServerPlayer player) {
		try {
			// Either visor variant anywhere in the inventory is enough.
			return player.getInventory().countItem(RyukiRiderItems.DRAG_VISOR.get()) > 0
				|| player.getInventory().countItem(RyukiRiderItems.DRAG_VISOR_ZWEI.get()) > 0;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/** 读取腰带当前变身形态：先找非基础形态的形态物品，再退回该腰带上次记录的形态或第一个基础形态。 */
	private static String currentFormId(ServerPlayer player, ItemStack belt) {
		// Scans form slots 0 to 5 and returns the first non-empty id that is not a base form. For
		// example, slot 0 holds a base form and slot 1 holds "x", so the result is "x". A failure
		// during the scan falls through to the saved-form lookup.
		List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
		try {
			for (int i = 0; i < 6; i++) {
				String id = KrcCompat.getFormItemId(belt, i);
				if (id != null && !id.isEmpty() && !baseForms.contains(id)) return id;
			}
		} catch (Throwable ignored) {}
		try {
			String serial = KrcCompat.ensureBeltSerial(belt);
			String lastForm = (serial == null) ? null : HenshinConfig.lastForm(player.getUUID(), serial);
			// Falls back to the last form saved for this belt serial, then to the first base form,
			// then to "".
			if (lastForm != null && !lastForm.isEmpty()) return lastForm;
			List<String> forms = KrcCompat.getBeltBaseFormIds(belt.getItem());
			return forms.isEmpty() ? "" : forms.get(0);
		} catch (Throwable ignored) {
			return "";
		}
	}
}
