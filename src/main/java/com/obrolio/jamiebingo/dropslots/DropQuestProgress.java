/*
 * Holds one player's progress on a drop-slots quest tile: a counter, the requirement keys gathered
 * so far, and custom quest data.
 */
package com.obrolio.jamiebingo.dropslots;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class DropQuestProgress {
    public int value;
    public Map<String, Set<String>> customUnique = new LinkedHashMap<>();
    public int[] customClauses;
    public Set<String> requirements = new LinkedHashSet<>();

    /**
     * When allowDecrease is false, keys are added to the existing set; when true, the set is
     * replaced by keys, and null keys empties it. Returns true only if the set actually changed.
     */
    public boolean record(Collection<String> keys, boolean allowDecrease) {
        Set<String> updated = new LinkedHashSet<>();
        if (!allowDecrease) {
            updated.addAll(requirements);
        }
        if (keys != null) {
            updated.addAll(keys);
        }
        if (requirements.equals(updated)) {
            return false;
        }
        requirements = updated;
        return true;
    }

    /**
     * These four quests show value divided by 100, so 12345 shows as 123; every other id shows
     * value unchanged.
     */
    public static int display(String id, int value) {
        return switch (id) {
            case "quest.sprint_1km", "quest.crouch_for_100m",
                    "quest.swim_for_500m", "quest.boat_for_2km" -> value / 100;
            default -> value;
        };
    }
}
