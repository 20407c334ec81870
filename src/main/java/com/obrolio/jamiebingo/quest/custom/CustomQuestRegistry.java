/*
 * Holds the quests of enabled custom packs in memory and mirrors them into the quest database as
 * definitions. applyPacks rebuilds the map from scratch and then replaces the database's custom
 * quests, so each call fully supersedes the one before. loadLocal does the same from the stored
 * pack file. Lookups and the active list read the same synchronized map.
 */
package com.obrolio.jamiebingo.quest.custom;

import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.quest.QuestRequirements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Runtime registry of currently enabled quests from all enabled custom packs. */
public final class CustomQuestRegistry {
    /**
     * Keyed by quest id in insertion order. A later quest with a duplicate id replaces the earlier
     * spec but keeps the earlier position.
     */
    private static final Map<String, CustomQuestSpec> ACTIVE = new LinkedHashMap<>();

    private CustomQuestRegistry() {}

    public static synchronized void applyPacks(Collection<CustomQuestPack> packs) {
        ACTIVE.clear();
        if (packs != null) {
            for (CustomQuestPack pack : packs) {
                if (pack == null || !pack.enabled()) continue;
                for (CustomQuestSpec quest : pack.quests()) {
                    // Only an explicit false disables a quest, so a null flag counts as enabled.
                    if (quest != null && !Boolean.FALSE.equals(quest.enabled())) ACTIVE.put(quest.id(), quest);
                }
            }
        }
        List<QuestDefinition> definitions = ACTIVE.values().stream().map(CustomQuestRegistry::definition).toList();
        QuestDatabase.replaceCustomQuests(definitions);
    }

    public static synchronized void loadLocal() { applyPacks(CustomQuestPackStore.load()); }

    public static synchronized CustomQuestSpec get(String id) { return ACTIVE.get(id); }
    public static synchronized List<CustomQuestSpec> active() { return List.copyOf(ACTIVE.values()); }

    private static QuestDefinition definition(CustomQuestSpec q) {
        // If no page holds any layer, the target string serves as the texture; otherwise the first
        // page's layers decide it.
        String texture = q.iconPages().stream()
                .flatMap(List::stream)
                .findFirst()
                .isEmpty() ? q.target() : customTextureFallback(q);
        // A group target shows as its lower-case enum name, so action KILL, amount 5, unique and
        // HOSTILE_MOBS give "Custom quest: Kill 5 unique hostile_mobs".
        String target = q.targetGroup() == CustomQuestSpec.TargetGroup.SPECIFIC ? q.target() : q.targetGroup().name().toLowerCase(Locale.ROOT);
        return new QuestDefinition(q.id(), q.title(), q.description(), q.rarity(), q.category(),
                "Custom quest: " + q.action().label + " " + q.amount() + " " + (q.unique() ? "unique " : "") + target,
                texture,
                QuestRequirements.none());
    }

    /**
     * Prefers the first CENTRE layer on the first page, and otherwise that page's first layer. An
     * effect such as "minecraft:night_vision" becomes "night vision effect texture", and a TEXT
     * layer falls back to the target.
     */
    private static String customTextureFallback(CustomQuestSpec q) {
        List<CustomQuestSpec.IconLayer> firstPage = q.iconPages().isEmpty() ? q.iconLayers() : q.iconPages().get(0);
        if (firstPage.isEmpty()) return q.target();
        CustomQuestSpec.IconLayer centre = firstPage.stream()
                .filter(layer -> layer.position() == CustomQuestSpec.IconPosition.CENTRE)
                .findFirst()
                .orElse(firstPage.get(0));
        return switch (centre.type()) {
            case ITEM -> centre.value();
            case ENTITY -> centre.value() + " texture";
            case EFFECT -> centre.value().replace("minecraft:", "").replace('_', ' ') + " effect texture";
            case TEXTURE -> centre.value();
            case TEXT -> q.target();
            case QUEST -> centre.value();
        };
    }
}
