package com.obrolio.jamiebingo.bingo;

/** Points a goal is worth by rarity. */
public final class BingoRarityValues {
    /** Rarity tiers from common to mythic. */
    public static final String[] RARITIES = {"common", "uncommon", "rare", "epic", "legendary", "mythic"};
    private static final int[] POINTS = {1, 2, 3, 5, 8, 13};

    private BingoRarityValues() {}

    /** The tier's index in {@link #RARITIES}, or -1 when the rarity is not one of them. */
    public static int index(String rarity) {
        String normalized = BingoRarityUtil.normalize(rarity);
        for (int i = 0; i < RARITIES.length; i++) {
            if (RARITIES[i].equals(normalized)) return i;
        }
        return -1;
    }

    /** Points for the tier; a blank or unknown rarity counts as common. */
    public static int baseValue(String rarity) {
        return POINTS[Math.max(0, index(rarity))];
    }
}
