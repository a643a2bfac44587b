// Stand-in for the KRC rider mod: the ability state kept on each living entity.
package com.kelco.kamenridercraft.attachments;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

public final class AttachmentTypes {
    /** Ticks the running ability has run; 0 when none runs. */
    public static final Supplier<AttachmentType<Integer>> ABILITY_TICK = of(() -> 0);
    /** Ticks until the next ability may start; counts down each server tick. */
    public static final Supplier<AttachmentType<Integer>> ABILITY_COOLDOWN = of(() -> 0);
    /** Name of the running ability; "" when none runs. */
    public static final Supplier<AttachmentType<String>> USED_ABILITY = of(() -> "");

    private static <T> Supplier<AttachmentType<T>> of(Supplier<T> defaultValue) {
        AttachmentType<T> type = AttachmentType.builder(defaultValue).build();
        return () -> type;
    }

    private AttachmentTypes() { }
}
