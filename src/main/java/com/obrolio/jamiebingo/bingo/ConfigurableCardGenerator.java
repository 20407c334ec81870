/*
 * Builds bingo cards by drawing one goal at a time from the allowed items and eligible quests.
 * Each draw drops blacklisted, impossible and already-used duplicate groups, sorts the rest into
 * six rarity tiers, picks a tier by weight and then a goal within it, optionally narrowed to the
 * least-used categories. generate feeds each result's group key and category back into the set and
 * map that the next draw reads, so those two collections are the state shared between calls.
 */
package com.obrolio.jamiebingo.bingo;

import com.obrolio.jamiebingo.ItemDefinition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.ItemDatabase;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;

/** Draws card goals from the item and quest lists by rarity weight. */
public final class ConfigurableCardGenerator {
    private ConfigurableCardGenerator() {}

    /**
     * A size x size card filled row by row with goals of distinct duplicate groups, or null when
     * the lists run out before the card is full. The same arguments and seed give the same card.
     */
    public static BingoCard generate(int size, String difficulty, CardComposition composition, int questPercent,
                                     MinecraftServer server, BingoGameData data, Set<String> blacklist, Random rng) {
        // A size of 0 or less still gives a 1x1 card.
        int side = Math.max(1, size);
        BingoCard card = new BingoCard(side);
        Set<String> usedGroupKeys = new HashSet<>();
        Map<String, Integer> categoryCounts = new HashMap<>();
        // Cells fill row by row: with side 3, index 5 goes to x = 5 % 3 = 2, y = 5 / 3 = 1.
        for (int index = 0; index < side * side; index++) {
            ResolvedSlot rolled = rollResolvedSlot(data, server, usedGroupKeys, categoryCounts, difficulty,
                    composition, questPercent, blacklist, rng);
            // A single empty draw discards the partly built card rather than returning it with
            // gaps.
            if (rolled == null) return null;
            card.setSlot(index % side, index / side, new BingoSlot(rolled.id, rolled.name, rolled.category, rolled.rarity));
            // Recording the group key here is what keeps later draws from repeating this goal or
            // its colour variants.
            usedGroupKeys.add(groupKey(rolled, data));
            if (rolled.category != null && !rolled.category.isBlank()) categoryCounts.merge(rolled.category, 1, Integer::sum);
        }
        return card;
    }

    /** As the seeded form, with an unseeded random source. */
    public static ResolvedSlot rollResolvedSlot(BingoGameData data, MinecraftServer server, Set<String> usedGroupKeys,
                                                Map<String, Integer> categoryCounts, String difficulty,
                                                CardComposition composition, int questPercent, Set<String> blacklist) {
        return rollResolvedSlot(data, server, usedGroupKeys, categoryCounts, difficulty, composition, questPercent,
                blacklist, ThreadLocalRandom.current());
    }

    /**
     * One goal whose duplicate group is not in usedGroupKeys and whose id is not blacklisted, or null
     * when none is left. A rarity tier is drawn by the difficulty's weights among the tiers that still
     * have goals (flat weights when the game's rarity logic is off, unless the difficulty is a
     * "custom:" weight string), then a goal within it. With category logic on, goals of the least-used
     * categories are preferred. Neither collection passed in is changed.
     */
    public static ResolvedSlot rollResolvedSlot(BingoGameData data, MinecraftServer server, Set<String> usedGroupKeys,
                                                Map<String, Integer> categoryCounts, String difficulty,
                                                CardComposition composition, int questPercent, Set<String> blacklist,
                                                Random rng) {
        // With no source given, the draw falls back to ThreadLocalRandom and is no longer
        // reproducible.
        Random random = rng == null ? ThreadLocalRandom.current() : rng;
        CardComposition mode = composition == null ? CardComposition.CLASSIC_ONLY : composition;
        Set<String> used = usedGroupKeys == null ? Set.of() : usedGroupKeys;
        Set<String> banned = blacklist == null ? Set.of() : blacklist;
        Map<String, String> overrides = data == null || data.getRarityOverrides() == null ? Map.of() : data.getRarityOverrides();
        double[] weights = weights(data, difficulty);

        List<ResolvedSlot> items = itemCandidates(data, used, banned, overrides);
        if (mode == CardComposition.CLASSIC_ONLY) return pick(items, weights, data, categoryCounts, random);

        List<ResolvedSlot> quests = questCandidates(server, data, used, banned, overrides);
        // questPercent is clamped to 0-100 and compared with a roll of 0 to 99: at 30, rolls 0-29
        // (30 of 100) try quests first; at 0 quests are never tried first, at 100 always.
        boolean questFirst = random.nextInt(100) < Math.max(0, Math.min(100, questPercent));
        ResolvedSlot first = pick(questFirst ? quests : items, weights, data, categoryCounts, random);
        // If the preferred list has nothing drawable, the other list is tried before giving up
        // with null.
        return first != null ? first : pick(questFirst ? items : quests, weights, data, categoryCounts, random);
    }

    private static double[] weights(BingoGameData data, String difficulty) {
        boolean custom = difficulty != null && difficulty.trim().toLowerCase(Locale.ROOT).startsWith("custom:");
        // Flat weights make each non-empty tier equally likely, not each goal; a custom string and
        // missing game data both keep the difficulty's weights.
        if (!custom && data != null && !data.rarityLogicEnabled) return new double[]{1, 1, 1, 1, 1, 1};
        return DifficultyManager.rarityPercentages(difficulty);
    }

    private static List<ResolvedSlot> itemCandidates(BingoGameData data, Set<String> used, Set<String> banned,
                                                     Map<String, String> overrides) {
        List<ResolvedSlot> result = new ArrayList<>();
        for (ItemDefinition item : ItemDatabase.getAllowedItems()) {
            if (banned.contains(item.id())) continue;
            String rarity = effectiveRarity(item.id(), item.rarity(), overrides);
            // Goals rated impossible, whether by the list or by an override, never reach a card.
            if ("impossible".equals(rarity)) continue;
            ResolvedSlot slot = new ResolvedSlot(item.id(), item.name(), item.category(), rarity, false);
            // Group keys, not ids, are checked, so one used wool colour excludes every other
            // colour unless the game keeps colour variants separate.
            if (!used.contains(groupKey(slot, data))) result.add(slot);
        }
        return result;
    }

    private static List<ResolvedSlot> questCandidates(MinecraftServer server, BingoGameData data, Set<String> used,
                                                      Set<String> banned, Map<String, String> overrides) {
        List<ResolvedSlot> result = new ArrayList<>();
        for (QuestDefinition quest : QuestDatabase.getEligibleQuests(server, data)) {
            if (banned.contains(quest.id)) continue;
            String rarity = effectiveRarity(quest.id, quest.rarity, overrides);
            if ("impossible".equals(rarity)) continue;
            ResolvedSlot slot = new ResolvedSlot(quest.id, quest.name, quest.category, rarity, true);
            if (!used.contains(groupKey(slot, data))) result.add(slot);
        }
        return result;
    }

    private static ResolvedSlot pick(List<ResolvedSlot> candidates, double[] weights, BingoGameData data,
                                     Map<String, Integer> categoryCounts, Random random) {
        List<List<ResolvedSlot>> tiers = new ArrayList<>();
        for (int i = 0; i < BingoRarityValues.RARITIES.length; i++) tiers.add(new ArrayList<>());
        for (ResolvedSlot slot : candidates) {
            // A rarity outside the six tiers (a custom quest's free text, say) counts as common.
            tiers.get(Math.max(0, BingoRarityValues.index(slot.rarity))).add(slot);
        }
        // Only tiers that have goals and a positive weight count toward the total; if there is no
        // such tier, no goal is returned.
        double total = 0;
        for (int i = 0; i < tiers.size(); i++) {
            if (!tiers.get(i).isEmpty() && i < weights.length && weights[i] > 0) total += weights[i];
        }
        if (total <= 0) return null;

        // With normal weights and only the common, rare and mythic tiers filled, the total is 30 +
        // 20 + 2 = 52; a roll of 36.4 passes common (36.4 - 30 = 6.4) and stops in rare (6.4 - 20
        // < 0). If rounding leaves the roll at or above 0, the last eligible tier is kept.
        double roll = random.nextDouble() * total;
        List<ResolvedSlot> tier = null;
        for (int i = 0; i < tiers.size(); i++) {
            if (tiers.get(i).isEmpty() || i >= weights.length || weights[i] <= 0) continue;
            tier = tiers.get(i);
            roll -= weights[i];
            if (roll < 0) break;
        }

        List<ResolvedSlot> choices = tier;
        // The filter is skipped for the first draw, when no category has been counted yet.
        if (data != null && data.categoryLogicEnabled && categoryCounts != null && !categoryCounts.isEmpty()) {
            // For example, counts of tools 2 and food 1 leave only food goals, or only goals of a
            // category not yet counted, which count as 0.
            int least = Integer.MAX_VALUE;
            for (ResolvedSlot slot : tier) least = Math.min(least, categoryCounts.getOrDefault(slot.category, 0));
            choices = new ArrayList<>();
            for (ResolvedSlot slot : tier) {
                if (categoryCounts.getOrDefault(slot.category, 0) == least) choices.add(slot);
            }
        }
        return choices.get(random.nextInt(choices.size()));
    }

    private static String effectiveRarity(String id, String listed, Map<String, String> overrides) {
        String changed = overrides.get(id);
        // A missing or blank override falls back to the listed rarity; either way the result is
        // trimmed and lower-cased.
        return BingoRarityUtil.normalize(changed == null || changed.isBlank() ? listed : changed);
    }

    private static String groupKey(ResolvedSlot slot, BingoGameData data) {
        if (slot.isQuest) return ColorVariantUtil.questGroupKey(QuestDatabase.getQuestById(slot.id));
        // Quests are always grouped by their colour-stripped quest id; items use the bare id only
        // when the game keeps colour variants separate.
        return data != null && data.itemColorVariantsSeparate ? slot.id : ColorVariantUtil.itemGroupKey(slot.id);
    }
}
