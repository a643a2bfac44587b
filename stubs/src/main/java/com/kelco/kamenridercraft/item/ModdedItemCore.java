// Stand-in for the KRC rider mod: its items, from one table of riders. Each row gives a belt, its rider name, its
// base form and the other forms that fit it; the belt's armor is <rider>_helmet, _chestplate and _leggings. Form
// items fit every belt whose row names them. Weapons wear out; props, armor and bike items are plain.
package com.kelco.kamenridercraft.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.kelco.kamenridercraft.entity.mobs.MobsCore;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;
import com.kelco.kamenridercraft.item.base_items.SummonBikeItem;
import com.kelco.kamenridercraft.item.reiwa.geats.BoostBuckleItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModdedItemCore {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "kamenridercraft");
    private static final Map<String, DeferredHolder<Item, Item>> BY_ID = new HashMap<>();

    private static final String KUUGA = "kuuga_growing kuuga_dragon kuuga_pegasus kuuga_titan kuuga_rising_mighty kuuga_rising_dragon"
            + " kuuga_rising_pegasus kuuga_rising_titan kuuga_amazing_mighty kuuga_ultimate";
    public static final String[][] RIDERS = {
        {"arcle", "kuuga", "kuuga_mighty", KUUGA},
        {"manga_arcle", "kuuga_manga", "kuuga_mighty", KUUGA},
        {"alter_ring", "agito", "agito_ground", "agito_flame agito_storm agito_trinity agito_burning agito_shining"},
        {"v_buckle_ryuki", "ryuki", "ryuki_advent_deck", "ryuki_survive"},
        {"v_buckle_knight", "knight", "knight_advent_deck", "knight_survive"},
        {"v_buckle_ryuga", "ryuga", "ryuga_advent_deck", ""},
        {"faiz_driver", "faiz", "faiz_phone", "faiz_axel"},
        {"kaixa_driver", "kaixa", "kaixa_phone", ""},
        {"blay_buckle", "blade", "change_beetle", "fusion_eagle evolution_caucasus silver_evolution_caucasus"},
        {"kabuto_rider_belt", "kabuto", "kabuto_zecter", "kabuto_zecter_mask hyper_zecter"},
        {"gatack_rider_belt", "gatack", "gatack_zecter", "gatack_zecter_mask gatack_hyper_zecter"},
        {"dark_kabuto_rider_belt", "dark_kabuto", "dark_kabuto_zecter", "dark_kabuto_zecter_mask dark_hyper_zecter"},
        {"decadriver", "decade", "decade_card", "kuuga_card agito_card ryuki_card faiz_card faiz_axel_card faiz_blaster_card"
                + " blade_ace_card blade_jack_card blade_king_card kabuto_card knight_card ryuga_card k_touch"},
        {"ziku_driver", "zi_o", "zi_o_ridewatch", "zi_o_ii_ridewatch zi_o_trinity_ridewatch"},
        {"typhoon", "ichigo", "ichigo_typhoon", ""},
        {"amazons_driver_alpha", "amazon_alpha", "alpha_amazon_cell", "alpha_amazon_cell_vial"},
        {"amazons_driver_omega", "amazon_omega", "omega_amazon_cell", "omega_amazon_cell_vial"},
        {"amazons_driver_sigma", "amazon_sigma", "sigma_amazon_cell", "sigma_amazon_cell_vial"},
        {"neo_amazons_driver_omega", "amazon_new_omega", "new_omega_amazon_cell", ""},
        {"neo_amazons_driver_neo", "amazon_neo", "neo_amazon_cell", ""},
        {"neo_amazons_driver_neo_alpha", "amazon_neo_alpha", "neo_alpha_amazon_cell", ""},
        {"century_king_sun_driver", "black_sun", "king_stone_sun", ""},
        {"century_king_moon_driver", "shadow_moon", "king_stone_moon", ""},
        {"sunriser", "black_rx", "rx_core", "robo_core bio_core"},
        {"lost_driver", "joker", "joker_memory", ""},
        {"wizardriver", "wizard", "flame_wizard_ring", ""},
        {"drive_driver", "drive", "speedshift", "wildshift technicshift deadheatshift formulashift"},
        {"desire_driver", "geats", "geats_rider_core_id", "boost_buckle"},
        {"hibiki_belt", "hibiki", "henshin_onsa", ""},
        {"den_o_belt", "den_o", "rider_pass", ""},
        {"kivat_belt", "kiva", "kivat_bat", ""},
        {"fourze_driver", "fourze", "fourze_astroswitch", ""},
        {"sengoku_driver", "gaim", "orange_lockseed", ""},
        {"ghost_driver", "ghost", "ore_ghost_eyecon", ""},
        {"gamer_driver", "ex_aid", "mighty_action_x_gashat", "mighty_action_x_gashat_lv_1"},
        {"hiden_zero_one_driver", "zero_one", "rising_hopper_progrisekey", ""},
        {"seiken_swordriver", "saber", "brave_dragon_wonder_ride_book", ""},
        {"revice_driver", "revi", "rex_vistamp", ""},
        {"gotchard_driver", "gotchard", "hopper1_ride_chemy_card", ""},
        {"henshin_belt_gavv", "gavv", "poppingummy_gochizo", ""},
        {"my_th_driver", "my_th", "ridegg_1", ""},
    };
    private static final String WEAPONS = "titan_sword dragon_rod pegasus_bowgun flame_saber storm_halberd shining_caliber"
            + " shining_caliber_summoned faiz_edge faiz_shot faiz_blaster blayrouzer kingrouzer kabuto_kunai kabuto_kunai_kunai zect_kunai"
            + " zect_kunai_kunai revolcane vortech_shooter bio_blade handle_sword gashacon_breaker progrise_hopper_blade ride_booker"
            + " magnum_shooter_40x rider_ticket_sword";

    public static final DeferredHolder<Item, Item> DRAGREDER = add("dragreder", () -> new Item(one()));
    public static final DeferredHolder<Item, Item> DARKWING = add("darkwing", () -> new Item(one()));
    public static final DeferredHolder<Item, Item> KIVADRIVER = add("kivadriver", () -> new Item(one()));
    public static final DeferredHolder<Item, Item> BEAT_CHASER = add("beat_chaser", () -> new SummonBikeItem(() -> MobsCore.BEAT_CHASER.get(), one()));
    public static final DeferredHolder<Item, Item> AUTO_VAJIN = add("auto_vajin", () -> new SummonBikeItem(() -> MobsCore.AUTO_VAJIN.get(), one()));

    static {
        // Forms, weapons and armor first, so each belt finds them registered when it is made.
        Map<String, Set<String>> fits = new LinkedHashMap<>();
        for (String[] r : RIDERS) for (String f : (r[2] + " " + r[3]).trim().split(" +")) fits.computeIfAbsent(f, k -> new LinkedHashSet<>()).add(r[0]);
        fits.forEach((f, belts) -> add(f, () -> f.equals("boost_buckle") ? new BoostBuckleItem(1, belts, one()) : new RiderFormChangeItem(1, belts, one())));
        for (String w : WEAPONS.split(" ")) add(w, () -> new Item(new Item.Properties().durability(500)));
        for (String[] r : RIDERS) for (String part : new String[] {"_helmet", "_chestplate", "_leggings"}) add(r[1] + part, () -> new Item(one()));
        for (String[] r : RIDERS) add(r[0], () -> new RiderDriverItem(r[1], get(r[1] + "_helmet"), get(r[1] + "_chestplate"),
                get(r[1] + "_leggings"), get(r[2]), List.of(), one()));
    }

    private static DeferredHolder<Item, Item> add(String id, Supplier<Item> item) {
        DeferredHolder<Item, Item> holder = ITEMS.register(id, item);
        BY_ID.put(id, holder);
        return holder;
    }

    private static Item get(String id) { return BY_ID.get(id).get(); }

    private static Item.Properties one() { return new Item.Properties().stacksTo(1); }

    private ModdedItemCore() { }
}
