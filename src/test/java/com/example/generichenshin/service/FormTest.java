/*
 * Checks how Drive's belt learns, switches, forgets and lists forms. Forms are remembered by
 * right-clicking form items, switched by the Ctrl+R preview, by its tap or by the next command,
 * and deleted with Ctrl+Z. The client's preview list is compared with ClientGameEvents. form()
 * reads the item in slot 1 of the worn belt. Speedshift is the belt's base form and stays first in
 * the list.
 */
package com.example.generichenshin.service;

import static com.example.generichenshin.service.HenshinTest.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.generichenshin.GameTest;
import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.network.FormSwitchRequestPacket;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class FormTest extends GameTest {
    private static final String SPEED = "kamenridercraft:speedshift", WILD = "kamenridercraft:wildshift", TECHNIC = "kamenridercraft:technicshift";

    /** The form in the worn belt's slot. */
    private Item form() { return RiderDriverItem.getFormItem(slot(EquipmentSlot.FEET), 1); }

    @Test
    void rightClickingACompatibleFormItemRemembersItAndSyncsTheList() {
        run("wear kamenridercraft:drive_driver", "press henshin", "hold kamenridercraft:joker_memory");
        assertTrue(run("use").stream().noneMatch(l -> l.contains("Form remembered")), "a form of another belt is not taken");
        assertShown(run("hold " + WILD, "use"), "Form remembered: item.kamenridercraft.wildshift");
        // Remembering wildshift also puts it on the belt and adds it after speedshift in the
        // synced list.
        assertEquals(item(WILD), form());
        assertEquals(List.of(SPEED, WILD), ClientGameEvents.getPreviewFormIds());
        assertTrue(run("use").stream().noneMatch(l -> l.contains("Form remembered")), "an already remembered form is not announced again");
    }

    @Test
    void switchKeyWithScrollOrTapAndTheNextCommandChangeTheForm() {
        run("wear kamenridercraft:drive_driver", "press henshin", "hold " + WILD, "use", "hold " + TECHNIC, "use", "hold nothing");
        // Ctrl+R held, one scroll step down, applied on release.
        run("keydown ctrl", "keydown next_form", "tick", "scroll -1", "tick", "keyup next_form", "tick", "keyup ctrl");
        // From technicshift, one scroll step down shows wildshift, which becomes the form when the
        // key is released.
        assertEquals(item(WILD), form());
        // The switch starts a cooldown, so an immediate next command is refused. Forty ticks later
        // the command moves on to technicshift.
        assertShown(run("/generic_henshin next"), "Form switch is on cooldown");
        run("tick 40", "/generic_henshin next");
        assertEquals(item(TECHNIC), form());
        // Ctrl+R tapped: the form after the current one, wrapping round.
        run("keydown ctrl", "press next_form", "keyup ctrl", "tick");
        assertEquals(item(SPEED), form());
        // A form the player has not got is refused and the belt keeps its form.
        PacketDistributor.sendToServer(new FormSwitchRequestPacket("kamenridercraft:formulashift"));
        // Formulashift was never remembered, so the request is refused with the failure line and
        // the belt stays on speedshift.
        assertShown(run("tick"), "切换失败，保持原状");
        assertEquals(item(SPEED), form());
    }

    @Test
    void ctrlZDeletesTheShownFormUnlessItIsABaseOrUnrememberedForm() {
        run("wear kamenridercraft:drive_driver", "press henshin", "hold " + WILD, "use", "hold nothing");
        // Pressed without a scroll step, the shown entry is the base form, and deleting it is
        // refused.
        assertShown(run("keydown ctrl", "keydown z", "tick", "keyup z", "tick"), "A belt's base form cannot be deleted");
        assertShown(run("keydown z", "tick", "scroll -1", "keyup z", "tick", "keyup ctrl"), "Form forgotten: item.kamenridercraft.wildshift");
        // Forgetting wildshift puts the belt back on speedshift and leaves speedshift alone in the
        // synced list.
        assertEquals(item(SPEED), form());
        assertEquals(List.of(SPEED), ClientGameEvents.getPreviewFormIds());
        // Kabuto's belt lists its hyper form, which was never remembered.
        run("wear kamenridercraft:kabuto_rider_belt", "tick 2");
        assertShown(run("keydown ctrl", "keydown z", "tick", "scroll -1", "keyup z", "tick", "keyup ctrl"), "That form is not remembered");
    }

    @Test
    void listCommandShowsTheFormsTheBeltCanTake() {
        // With no belt worn, there are no forms to list.
        assertShown(run("/generic_henshin list"), "No forms available");
        // The drive driver is only worn, not transformed, yet wildshift is still remembered.
        run("wear kamenridercraft:drive_driver", "hold " + WILD, "use");
        assertShown(run("/generic_henshin list"), "Forms (2):\n - item.kamenridercraft.speedshift\n - item.kamenridercraft.wildshift");
        // Remembered forms are the player's own: they are there after a relog.
        assertShown(run("relog", "/generic_henshin list"), "Forms (2):\n - item.kamenridercraft.speedshift\n - item.kamenridercraft.wildshift");
    }
}
