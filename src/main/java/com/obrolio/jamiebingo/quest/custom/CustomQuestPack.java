package com.obrolio.jamiebingo.quest.custom;

import java.util.List;

/**
 * A named pack of custom quests that can be imported, exported and enabled as a whole.
 */
public record CustomQuestPack(String name, boolean enabled, List<CustomQuestSpec> quests) {
    /**
     * A null or blank name becomes "My Quest Pack". Quests are never null afterwards and are held
     * as an immutable copy.
     */
    public CustomQuestPack {
        name = name == null || name.isBlank() ? "My Quest Pack" : name.trim();
        quests = quests == null ? List.of() : List.copyOf(quests);
    }
}
