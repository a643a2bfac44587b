/*
 * Plays transformation sounds at a server player's position on the PLAYERS source at volume and
 * pitch 1, either immediately or as timed sequences. play resolves keys under the kamenridercraft
 * namespace and playGeneric under generic_henshin. queue hands each step of a sequence to
 * DelayedTaskService so that its sound fires after a tick delay. queueHenshinSounds picks the
 * Decade, Kabuto or Gatack path from a normalized rider name. The public methods return false or 0
 * instead of throwing, and their counts report how many sounds were queued or played.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.DelayedTaskService;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * KRC/generic_henshin 音效桥接。
 */
public final class KrcSounds {
    private KrcSounds() {
    }

    private static final String NAMESPACE = "kamenridercraft";

    /**
     * Null becomes an empty string, which matches none of the names checked in queueHenshinSounds,
     * so a null name queues nothing.
     */
    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).trim();
    }

    public static boolean play(ServerPlayer player, String soundKey) {
        if (player == null || soundKey == null || soundKey.isEmpty()) {
            return false;
        }
        try {
            Level level = player.level();
            // The event is built directly from the id rather than looked up in the sound registry.
            // fromNamespaceAndPath throws on characters not allowed in a path, such as uppercase
            // letters, and the catch below turns that into false.
            var soundId = ResourceLocation.fromNamespaceAndPath(NAMESPACE, soundKey);
            SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
            // A null first argument excludes no player, so the acting player hears the sound too.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    event, SoundSource.PLAYERS, 1.0f, 1.0f);
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("KrcSounds: play {}:{}", NAMESPACE, soundKey);
            }
            // True means only that the play call returned without throwing. The code does not
            // check that the sound id exists.
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KrcSounds: play({}) failed: {}", soundKey, t.toString());
            return false;
        }
    }

    /** 用 DelayedTaskService 做延迟调度（server.tell 不等待它标的 tick）。 */
    private static int queue(ServerPlayer p, String[][] entries) {
        // Each entry is {sound key, delay in ticks}, and each sound plays that many server ticks
        // from now. A non-numeric delay ends the loop. Entries queued before it stay queued, and
        // the return value counts only those.
        int queued = 0;
        try {
            for (String[] e : entries) {
                String key = e[0];
                int delay = Integer.parseInt(e[1]);
                // The lambda captures the player and the key, and play reads the player's
                // coordinates when it runs. The sound is therefore heard wherever the player
                // stands when the delay expires.
                DelayedTaskService.schedule(p.server, delay, () -> play(p, key));
                queued++;
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KrcSounds: queue failed: {}", t.toString());
        }
        return queued;
    }

    public static int queueKabutoFullSequence(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        // Delays are measured from the moment of queueing, not as gaps between steps. The last
        // sound therefore fires 45 ticks after the first, about 2.25 seconds at 20 ticks per
        // second, and a fully queued run returns 5.
        int queued = queue(player, new String[][]{
                {"kabuto_zecter_appear",  "0"},
                {"cast_off_start",        "10"},
                {"cast_off",              "20"},
                {"zecter_henshin",        "35"},
                {"kabuto_cast_off",       "45"},
        });
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KrcSounds: queued Kabuto sequence ({} sounds)", queued);
        }
        return queued;
    }

    public static int queueDecadeFullSequence(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        // Three sounds at 0, 20 and 36 ticks, so a fully queued run returns 3.
        int queued = queue(player, new String[][]{
                {"decadriver_standby", "0"},
                {"callout_decade",     "20"},
                {"decade_henshin",     "36"},
        });
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KrcSounds: queued Decade sequence ({} sounds)",
                    queued);
        }
        return queued;
    }

    public static int queueHenshinSounds(ServerPlayer player, String kamenName) {
        if (player == null) {
            return 0;
        }
        try {
            String n = norm(kamenName);
            // Order matters here. Decade needs an exact match, while the other two match on a
            // substring. A name such as "kabuto_hyper" takes the Kabuto path, and a name
            // containing both kabuto and gatack never reaches the Gatack check.
            if ("decade".equals(n)) {
                return queueDecadeFullSequence(player);
            }
            if (n.contains("kabuto")) {
                return queueKabutoFullSequence(player);
            }
            if (n.contains("gatack")) {
                // Gatack plays a single immediate sound from the generic_henshin namespace, and
                // the 1 or 0 reflects whether that call succeeded.
                return playGeneric(player, "gatack_henshin") ? 1 : 0;
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KrcSounds: queueHenshinSounds failed: {}", t.toString());
        }
        // Names that match none of the three branches return 0 without playing anything.
        return 0;
    }

    public static boolean playGeneric(ServerPlayer player, String soundKey) {
        if (player == null || soundKey == null || soundKey.isEmpty()) {
            return false;
        }
        try {
            Level level = player.level();
            // Differs from play only in the namespace and in having no debug log.
            var soundId = ResourceLocation.fromNamespaceAndPath("generic_henshin", soundKey);
            SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    event, SoundSource.PLAYERS, 1.0f, 1.0f);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KrcSounds: playGeneric({}) failed: {}", soundKey, t.toString());
            return false;
        }
    }
}
