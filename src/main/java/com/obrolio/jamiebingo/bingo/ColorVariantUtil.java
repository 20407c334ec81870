package com.obrolio.jamiebingo.bingo;

import com.obrolio.jamiebingo.quest.QuestDefinition;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.item.DyeColor;

/**
 * Duplicate-group keys: colour variants of one goal share a key, so a card holds at most one of
 * them. "minecraft:red_wool" and "minecraft:light_blue_wool" both give "minecraft:*_wool".
 */
public final class ColorVariantUtil {
    private static List<String> colorNames;

    private ColorVariantUtil() {}

    /** "quest:" plus the quest id after "quest.", with colour words replaced by "*". */
    public static String questGroupKey(QuestDefinition quest) {
        if (quest == null || quest.id == null) return "";
        String id = quest.id.startsWith("quest.") ? quest.id.substring("quest.".length()) : quest.id;
        return "quest:" + stripColors(id);
    }

    /** The item id with colour words in its path replaced by "*". */
    public static String itemGroupKey(String itemId) {
        if (itemId == null) return "";
        int colon = itemId.indexOf(':');
        return itemId.substring(0, colon + 1) + stripColors(itemId.substring(colon + 1));
    }

    private static String stripColors(String path) {
        String padded = "_" + path + "_";
        for (String color : colors()) {
            padded = padded.replace("_" + color + "_", "_*_");
        }
        return padded.substring(1, padded.length() - 1);
    }

    /** Longest names first, so "light_blue" is replaced before "blue". */
    private static synchronized List<String> colors() {
        if (colorNames == null) {
            colorNames = Arrays.stream(DyeColor.values())
                    .map(DyeColor::getName)
                    .sorted(Comparator.comparingInt(String::length).reversed())
                    .toList();
        }
        return colorNames;
    }
}
