package com.obrolio.jamiebingo.bingo;

import java.util.Locale;

/** Rarity weights per card difficulty. */
public final class DifficultyManager {
    private static final double[] EASY = {50, 30, 15, 5, 0, 0};
    private static final double[] NORMAL = {30, 30, 20, 12, 6, 2};
    private static final double[] HARD = {15, 20, 25, 20, 13, 7};

    private DifficultyManager() {}

    /**
     * Six weights, common to mythic, for "easy", "normal" or "hard", or for a weight string
     * "custom:w0,w1,w2,w3,w4,w5". A missing, negative or unreadable custom weight is 0. Any other
     * difficulty gives the normal weights.
     */
    public static double[] rarityPercentages(String difficulty) {
        String key = difficulty == null ? "" : difficulty.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("custom:")) return parseCustom(key.substring("custom:".length()));
        return switch (key) {
            case "easy" -> EASY.clone();
            case "hard" -> HARD.clone();
            default -> NORMAL.clone();
        };
    }

    private static double[] parseCustom(String text) {
        double[] weights = new double[6];
        String[] parts = text.split(",");
        for (int i = 0; i < weights.length && i < parts.length; i++) {
            try {
                double value = Double.parseDouble(parts[i].trim());
                weights[i] = Double.isFinite(value) && value > 0 ? value : 0;
            } catch (NumberFormatException ignored) {
                weights[i] = 0;
            }
        }
        return weights;
    }
}
