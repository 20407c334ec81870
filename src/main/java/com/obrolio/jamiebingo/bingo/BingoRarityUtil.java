/*
 * Puts rarity text into one form so that tier lookups match regardless of case or padding.
 */
package com.obrolio.jamiebingo.bingo;

import java.util.Locale;

public final class BingoRarityUtil {
    private BingoRarityUtil() {}

    /** Trimmed lower case; "" for null. */
    public static String normalize(String rarity) {
        return rarity == null ? "" : rarity.trim().toLowerCase(Locale.ROOT);
    }
}
