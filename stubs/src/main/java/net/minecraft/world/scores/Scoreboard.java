// Stand-in for Minecraft: objectives and each holder's score in them.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Map<String, Integer>> scores = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }
    /**
     * Returns the existing objective for a duplicate name, where Minecraft throws.
     */
    public Objective addObjective(String name) { return objectives.computeIfAbsent(name, Objective::new); }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Integer v = scores.getOrDefault(objective.name(), Map.of()).get(holder.getScoreboardName());
        return v == null ? null : () -> v;
    }

    public void setScore(ScoreHolder holder, Objective objective, int value) {
        scores.computeIfAbsent(objective.name(), k -> new HashMap<>()).put(holder.getScoreboardName(), value);
    }
}
