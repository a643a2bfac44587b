/*
 * Handles card use on the server. Summon cards go to one of three summon services, and weapon
 * cards toggle each listed weapon between the player and two static maps. isRyukiCard accepts a
 * card whose weapons list, read by reflection, is non-empty, or one of three summon card ids. Both
 * maps are shared by all players and kept only in memory for the life of the class. STORED_WEAPONS
 * holds the copy of a put-away weapon, and ORIGINAL_WEAPON holds the template made at the first
 * summon.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.knight.KnightCardSummonService;
import com.example.generichenshin.ryuga.RyugaCardSummonService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 龙卡使用：召唤卡分发到对应的召唤服务；带 weapons 列表的 KRC {@code AdventCardItem}
 * 则按武器逐把切换"召出 / 收起"。
 *
 * <h2>每把武器的切换顺序</h2>
 * <ol>
 *   <li>玩家持有已召唤的该武器 → 收起，副本存入 {@link #STORED_WEAPONS}</li>
 *   <li>有收起的武器 → 从 {@link #STORED_WEAPONS} 取出还给玩家</li>
 *   <li>有 {@link #ORIGINAL_WEAPON} 模板 → 给一份副本</li>
 *   <li>都没有 → 首次召唤：新建武器并标记，副本存入 {@link #ORIGINAL_WEAPON}</li>
 * </ol>
 *
 * <p>键为 玩家 UUID + 腰带序列号 + 武器 ID。
 */
public final class RyukiCardWheelService {

	/**
	 * The field is resolved once. weaponsFieldTried stops a failed lookup from being retried, so
	 * after a failure readWeapons returns null on every call.
	 */
	private static Field weaponsField;
	private static boolean weaponsFieldTried;

	/**
	 * 首次召唤时新建武器的副本模板。
	 *
	 * <p>只 put，<b>永不 remove</b>。
	 */
	private static final Map<String, ItemStack> ORIGINAL_WEAPON = new ConcurrentHashMap<>();

	/**
	 * 收起时存下的武器副本，再次使用时 remove 出来还给玩家。
	 */
	private static final Map<String, ItemStack> STORED_WEAPONS = new ConcurrentHashMap<>();

	private RyukiCardWheelService() {}

	/**
	 * 判断物品是否为龙卡：带非空 weapons 列表的 AdventCardItem，或召唤卡。
	 */
	public static boolean isRyukiCard(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return false;
		Object weapons = readWeapons(stack.getItem());
		if (weapons instanceof List<?> list && !list.isEmpty()) return true;
		return isSummonPetCard(stack);
	}

	/**
	 * 判断是否为召唤卡：
	 *   - kamenridercraft:dragreder_advent
	 *   - kamenridercraft:darkwing_advent
	 *   - kamenridercraft:dragblacker_advent
	 */
	private static boolean isSummonPetCard(ItemStack stack) {
		// Compares full registry id strings, namespace included.
		String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		return id.equals("kamenridercraft:dragreder_advent")
			|| id.equals("kamenridercraft:darkwing_advent")
			|| id.equals("kamenridercraft:dragblacker_advent");
	}

	/**
	 * 使用卡牌（服务端）。
	 *
	 * <p>召唤卡：临时放入主手后调用对应召唤服务，结束后恢复原主手物品。
	 *
	 * <p>武器卡：需已变身且腰带有序列号，按类文档的顺序逐把切换武器。
	 */
	public static boolean useCard(ServerPlayer player, ItemStack card) {
		if (card == null || card.isEmpty()) return false;
		String cardItemId = BuiltInRegistries.ITEM.getKey(card.getItem()).toString();

		if (isSummonPetCard(card)) {
			// 召唤卡分发：召唤服务从主手读取卡牌
			ItemStack origMain = player.getMainHandItem();
			player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, card.copy());
			try {
				if (cardItemId.equals("kamenridercraft:dragreder_advent")) {
					RyukiCardSummonService.serverSummon(player);
				} else if (cardItemId.equals("kamenridercraft:darkwing_advent")) {
					KnightCardSummonService.serverSummon(player);
				} else if (cardItemId.equals("kamenridercraft:dragblacker_advent")) {
					RyugaCardSummonService.serverSummon(player);
				}
			} finally {
				player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, origMain);
			}
			// Returns true for any summon card, even when the summon service refused it.
			return true;
		}

		if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
		// The belt serial is part of every map key. Without one, the weapon branch stops and
		// returns false.
		String beltSerial = KrcCompat.ensureBeltSerial(player.getItemBySlot(EquipmentSlot.FEET));
		if (beltSerial == null) return false;

		List<Item> weapons = (List<Item>) readWeapons(card.getItem());
		if (weapons == null || weapons.isEmpty()) return false;

		UUID playerUuid = player.getUUID();
		for (Item weaponItem : weapons) {
			if (weaponItem == null) continue;
			String weaponId = BuiltInRegistries.ITEM.getKey(weaponItem).toString();
			// Keys have the form uuid|serial|namespace:path, so the same weapon on a different
			// belt gets its own entries.
			String slotKey  = playerUuid + "|" + beltSerial + "|" + weaponId;

			// 已损坏：跳过该 weapon
			if (HenshinConfig.isWeaponBroken(beltSerial, weaponId)) {
				GenericHenshinMod.LOGGER.info("RyukiCardWheel: {} weapon {} broken",
					player.getName().getString(), weaponId);
				continue;
			}

			// ── 切换逻辑 ─────────────────────────────────────
			// 1) 玩家现在持有这把已召唤武器 → 收起
			ItemStack held = findHeldWeapon(player, weaponItem);
			if (held != null) {
				// 从槽位移除，副本存入 STORED_WEAPONS
				removeFromInventory(player, held);
				// The copy is made after removal and keeps the stack's data, including the
				// summoned mark. A later store for the same key overwrites it.
				STORED_WEAPONS.put(slotKey, held.copy());
				GenericHenshinMod.LOGGER.info("RyukiCardWheel: {} stored weapon {}",
					player.getName().getString(), weaponId);
				continue;
			}

			// 2) 有上次收起的武器 → 还给玩家
			ItemStack prevStored = STORED_WEAPONS.remove(slotKey);
			if (prevStored != null && !prevStored.isEmpty()) {
				giveWeapon(player, prevStored);
				GenericHenshinMod.LOGGER.info("RyukiCardWheel: {} gave back stored weapon {}",
					player.getName().getString(), weaponId);
				continue;
			}

			// 3) 有首次召唤留下的模板 → 给一份副本
			ItemStack origWeapon = ORIGINAL_WEAPON.get(slotKey);
			if (origWeapon != null && !origWeapon.isEmpty()) {
				giveWeapon(player, origWeapon.copy());
				GenericHenshinMod.LOGGER.info("RyukiCardWheel: {} gave back original weapon {}",
					player.getName().getString(), weaponId);
				continue;
			}

			// 4) 什么都没有 —— 首次召唤：新建武器，副本存入 ORIGINAL_WEAPON
			ItemStack fresh = new ItemStack(weaponItem);
			// 标记为已召唤武器
			KrcCompat.markSummoned(fresh, "", beltSerial);
			ORIGINAL_WEAPON.put(slotKey, fresh.copy());
			giveWeapon(player, fresh);
			GenericHenshinMod.LOGGER.info("RyukiCardWheel: {} first summon weapon {}",
				player.getName().getString(), weaponId);
		}
		// Returns true even if every weapon was skipped as broken.
		return true;
	}

	/**
	 * 在背包 / 主手 / 副手找玩家持有的同类型<b>已召唤</b>武器。
	 *
	 * <p>通过 KrcCompat.isSummonedWeapon 过滤，只识别带已召唤标记的武器，
	 * 不会把同名的普通武器误判为已召唤武器。
	 */
	private static ItemStack findHeldWeapon(ServerPlayer player, Item target) {
		Inventory inv = player.getInventory();
		// Returns the live stack instance, not a copy, because removeFromInventory matches by
		// reference.
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (!s.isEmpty() && s.getItem() == target && KrcCompat.isSummonedWeapon(s))
				return s;
		}
		if (player.getMainHandItem().getItem() == target && KrcCompat.isSummonedWeapon(player.getMainHandItem()))
			return player.getMainHandItem();
		if (player.getOffhandItem().getItem() == target && KrcCompat.isSummonedWeapon(player.getOffhandItem()))
			return player.getOffhandItem();
		return null;
	}

	/** 按引用身份扫描 inventory + 主副手清空（只清这<b>一格</b>，不影响同类型其它武器）。*/
	private static void removeFromInventory(ServerPlayer player, ItemStack target) {
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			// Reference equality clears only the first slot that holds this exact instance. The
			// hands are checked only if no inventory slot matched.
			if (inv.getItem(i) == target) { inv.setItem(i, ItemStack.EMPTY); return; }
		}
		if (player.getMainHandItem() == target) {
			player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		}
		if (player.getOffhandItem() == target) {
			player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, ItemStack.EMPTY);
		}
	}

	/** 把武器给到玩家：主手空就放主手，否则放 inventory。*/
	private static void giveWeapon(ServerPlayer player, ItemStack weapon) {
		// Fallback order: the empty main hand first, then the inventory. If the inventory is full,
		// the weapon is dropped into the world.
		if (player.getMainHandItem().isEmpty()) {
			player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, weapon);
		} else if (!player.getInventory().add(weapon)) {
			player.drop(weapon, false);
		}
	}

	// ── KRC AdventCardItem.weapons 反射读取 ──────────────────────

	@SuppressWarnings("unchecked")
	private static Object readWeapons(Item cardItem) {
		// The flag is set before the attempt, so an exception is logged at most once.
		if (!weaponsFieldTried) {
			weaponsFieldTried = true;
			try {
				Class<?> cls = Class.forName(
					"com.kelco.kamenridercraft.item.heisei_phase_1.ryuki.AdventCardItem");
				Field f = cls.getDeclaredField("weapons");
				f.setAccessible(true);
				weaponsField = f;
			} catch (Throwable e) {
				GenericHenshinMod.LOGGER.warn("RyukiCardWheel: readWeapons reflection failed: {}",
					e.toString());
			}
		}
		if (weaponsField == null) return null;
		// An item that is not an AdventCardItem makes Field.get throw, and that is caught as null.
		try { return weaponsField.get(cardItem); } catch (Throwable e) { return null; }
	}
}
