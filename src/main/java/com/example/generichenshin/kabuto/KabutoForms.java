/*
 * Tells whether a form id names the zecter mask form, matching case-insensitively; a null or empty
 * id never matches.
 */
package com.example.generichenshin.kabuto;

import net.minecraft.server.level.ServerPlayer;

public final class KabutoForms {
    private static final String MASK_FORM_ITEM = "kabuto_zecter_mask";

    private KabutoForms() {
    }

    /** 判断形态 id 是否为 {@code kabuto_zecter_mask} 形态。 */
    public static boolean isMaskForm(ServerPlayer player, String formId) {
        if (formId == null || formId.isEmpty()) {
            return false;
        }
        String lower = formId.toLowerCase();
        // Any id containing the name matches, e.g. "mod:kabuto_zecter_mask" or
        // "kabuto_zecter_mask_x".
        return lower.endsWith(":" + MASK_FORM_ITEM)
                || lower.equals(MASK_FORM_ITEM)
                || lower.contains(MASK_FORM_ITEM);
    }
}
