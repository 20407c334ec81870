package com.obrolio.jamiebingo.bingo;

/** One goal on a card: an item id ("minecraft:...") or a quest id ("quest..."). */
public class BingoSlot {
    private final String id;
    private final String name;
    private final String category;
    private final String rarity;
    private final int requiredCount;

    public BingoSlot(String id, String name, String category, String rarity) {
        this(id, name, category, rarity, 1);
    }

    public BingoSlot(String id, String name, String category, String rarity, int requiredCount) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.rarity = rarity;
        this.requiredCount = Math.max(1, requiredCount);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getRarity() {
        return rarity;
    }

    /** How many of the item are needed; 1 for quests. */
    public int getRequiredCount() {
        return requiredCount;
    }
}
