package com.obrolio.jamiebingo.quest;

/** One quest goal. The texture is an item id, or text such as "zombie texture". */
public class QuestDefinition {
    public final String id;
    public final String name;
    public final String description;
    public final String rarity;
    public final String category;
    public final String extra;
    public final String texture;
    public final QuestRequirements requirements;
    /** The progress at which the quest completes (QuestTracker.getQuestMax); null when not given. */
    public final Integer max;

    public QuestDefinition(String id, String name, String description, String rarity, String category,
                           String extra, String texture, QuestRequirements requirements) {
        this(id, name, description, rarity, category, extra, texture, requirements, null);
    }

    public QuestDefinition(String id, String name, String description, String rarity, String category,
                           String extra, String texture, QuestRequirements requirements, Integer max) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.rarity = rarity;
        this.category = category;
        this.extra = extra;
        this.texture = texture;
        this.requirements = requirements == null ? QuestRequirements.none() : requirements;
        this.max = max;
    }
}
