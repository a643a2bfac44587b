/*
 * Runs the henshin of every belt in SEQUENCES for 200 ticks, gathering each animation id seen on
 * the mod's player layer and in KRC's last-animation record, each main-hand item path, and the
 * first tick the head slot is filled. From these it checks the animation played, the belt's own
 * helmet went on within 2 ticks of the listed tick, the prop was held at some point, and at the
 * end the stick is back and no animation plays. The other tests cover a swallowed repeat press, a
 * sequence cut by removing the belt, and an item put into the prop's slot.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.client.PlayerAnimationClient;
import com.kelco.kamenridercraft.client.AnimPayloadHandler;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class RiderHenshinTest extends GameTest {
    /** Belt, the animation its henshin plays, the tick its armor comes on, the prop swapped into the hand ("" none). */
    private static final String[][] SEQUENCES = {
        {"arcle", "generic_henshin:kuuga.henshin", "60", ""},
        {"alter_ring", "generic_henshin:agito_henshin1", "10", ""},
        {"decadriver", "generic_henshin:decade_henshin", "44", "decade_card"},
        {"ziku_driver", "generic_henshin:zio_henshin", "60", ""},
        {"typhoon", "generic_henshin:ichigo_henshin", "40", ""},
        {"faiz_driver", "generic_henshin:faiz_henshin", "42", "faiz_phone"},
        {"kaixa_driver", "generic_henshin:faiz_henshin", "42", "kaixa_phone"},
        {"blay_buckle", "generic_henshin:blade_henshin", "32", "change_beetle"},
        {"kabuto_rider_belt", "generic_henshin:kabuto_henshin", "", ""},
        {"v_buckle_ryuki", "generic_henshin:ryuki_henshin", "40", ""},
        {"amazons_driver_alpha", "generic_henshin:amazon_alpha_henshin", "34", ""},
        {"century_king_sun_driver", "generic_henshin:black_henshin_black", "75", ""},
        {"century_king_moon_driver", "generic_henshin:black_henshin_black", "75", ""},
        {"hibiki_belt", "hibiki.henshin", "10", "henshin_onsa"},
        {"fourze_driver", "fourze.henshin", "95", ""},
        {"gamer_driver", "exaid.henshin", "60", "mighty_action_x_gashat_lv_1"},
    };

    @Test
    void eachRiderBeltPlaysItsHenshinAndPutsTheArmorOnAtItsTick() {
        // Each row gets a new player so no armor, prop or animation carries over from the previous
        // belt.
        for (String[] s : SEQUENCES) {
            player = game.newPlayer();
            run("hold minecraft:stick", "wear kamenridercraft:" + s[0], "press henshin");
            Set<String> seen = new HashSet<>();
            int armorTick = -1;
            for (int t = 1; t <= 200; t++) {
                run("tick");
                // String.valueOf turns a null animation into the text "null", so idle ticks add
                // that entry instead of failing.
                seen.add(String.valueOf(animation()));
                var krc = AnimPayloadHandler.LAST_ANIMATION.get(player.getStringUUID());
                if (krc != null) seen.add(krc.anim());
                // Only the item path is kept, which is why the prop names in SEQUENCES carry no
                // namespace.
                seen.add(BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).getPath());
                // armorTick is set once, on the first tick the head slot is filled.
                if (armorTick < 0 && !slot(EquipmentSlot.HEAD).isEmpty()) armorTick = t;
            }
            assertTrue(seen.contains(s[1]), s[0] + " played " + seen);
            // The helmet must be the one named by the worn RiderDriverItem, not just any helmet.
            assertEquals(((RiderDriverItem) slot(EquipmentSlot.FEET).getItem()).helmet, slot(EquipmentSlot.HEAD).getItem(), s[0]);
            // An empty tick entry, as for Kabuto's belt, skips the timing check; otherwise for
            // arcle's 60 the first filled tick must be 58 to 62.
            if (!s[2].isEmpty()) assertTrue(Math.abs(armorTick - Integer.parseInt(s[2])) <= 2, s[0] + " armor at " + armorTick);
            if (!s[3].isEmpty()) assertTrue(seen.contains(s[3]), s[0] + " held " + seen);
            assertEquals(Items.STICK, player.getMainHandItem().getItem(), s[0]);
            assertNull(animation(), s[0]);
        }
    }

    @Test
    void aRepeatPressIsSwallowedAndTakingTheBeltOffEndsTheSequenceWithoutArmor() {
        // The second press at tick 10 is swallowed, so the card prop is still in hand five ticks
        // later.
        run("hold minecraft:stick", "wear kamenridercraft:decadriver", "press henshin", "tick 10", "press henshin", "tick 5");
        assertEquals(item("kamenridercraft:decade_card"), player.getMainHandItem().getItem());
        // Wearing air takes the belt off, which must end the sequence with no armor, the stick
        // back and no animation.
        run("wear minecraft:air", "tick 60");
        assertTrue(slot(EquipmentSlot.HEAD).isEmpty());
        assertEquals(Items.STICK, player.getMainHandItem().getItem());
        assertNull(animation());
    }

    @Test
    void anItemPutInThePropsSlotStaysAndTheHeldItemComesBackBesideIt() {
        for (String belt : List.of("decadriver", "hibiki_belt")) {
            player = game.newPlayer();
            // The apple is put in hand five ticks in, while the prop is held there.
            run("hold minecraft:stick", "wear kamenridercraft:" + belt, "press henshin", "tick 5", "hold minecraft:apple", "tick 150");
            assertEquals(Items.APPLE, player.getMainHandItem().getItem(), belt);
            // The stick is not put back in the hand over the apple; it goes into the inventory
            // instead, exactly once.
            assertEquals(1, player.getInventory().countItem(Items.STICK), belt);
        }
    }

    /** The animation the client plays on the mod's player layer, or null. */
    private static ResourceLocation animation() {
        // The mod's player layer is cast to PlayerAnimationController to read the current id,
        // which is null when nothing plays.
        return ((PlayerAnimationController) PlayerAnimationAccess.getPlayerAnimationLayer(Minecraft.getInstance().player,
                PlayerAnimationClient.KUUGA_LAYER_ID)).getCurrentAnimationId();
    }
}
