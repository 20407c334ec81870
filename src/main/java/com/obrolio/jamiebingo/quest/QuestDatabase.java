package com.obrolio.jamiebingo.quest;

import com.google.gson.reflect.TypeToken;
import com.obrolio.jamiebingo.bingo.BingoRarityUtil;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.JsonResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * The built-in quests, read once from the mod's classpath (client and server alike), plus the
 * custom quests of the enabled packs.
 */
public final class QuestDatabase {
    public static final String RESOURCE = "/assets/jamiebingo/bingo/quests.json";

    private static List<QuestDefinition> builtIn;
    private static List<QuestDefinition> custom = List.of();
    private static List<QuestDefinition> all = List.of();
    private static Map<String, QuestDefinition> byId = Map.of();

    private QuestDatabase() {}

    /** Reads the shipped list the first time; later calls do nothing. */
    public static synchronized void load() {
        if (builtIn != null) return;
        List<QuestDefinition> quests = new ArrayList<>();
        for (Row row : readRows()) {
            if (row == null || row.id() == null || row.id().isBlank()) continue;
            quests.add(new QuestDefinition(row.id(), row.name(), row.description(), row.rarity(), row.category(),
                    row.extra() == null ? "" : row.extra(), row.texture(), row.requirements(), row.max()));
        }
        builtIn = List.copyOf(quests);
        rebuild();
    }

    /** Built-in quests followed by custom ones. */
    public static synchronized List<QuestDefinition> getQuests() {
        load();
        return all;
    }

    public static synchronized QuestDefinition getQuestById(String id) {
        if (id == null) return null;
        load();
        return byId.get(id);
    }

    /**
     * Quests that can be goals under the game's settings: not "impossible" (after the game's rarity
     * overrides), not on the game's blacklist, and with their setting requirements met. Team and
     * player counts are left to the default bans.
     */
    public static List<QuestDefinition> getEligibleQuests(MinecraftServer server, BingoGameData data) {
        List<QuestDefinition> result = new ArrayList<>();
        Map<String, String> overrides = data == null || data.getRarityOverrides() == null ? Map.of() : data.getRarityOverrides();
        Set<String> blacklist = data == null || data.getBlacklistedSlotIds() == null ? Set.of() : data.getBlacklistedSlotIds();
        for (QuestDefinition quest : getQuests()) {
            String rarity = BingoRarityUtil.normalize(overrides.getOrDefault(quest.id, quest.rarity));
            if ("impossible".equals(rarity) || blacklist.contains(quest.id)) continue;
            if (data != null && !settingsAllow(quest.requirements, data)) continue;
            result.add(quest);
        }
        return result;
    }

    /** Replaces every custom quest; an empty list removes them all. */
    public static synchronized void replaceCustomQuests(List<QuestDefinition> quests) {
        load();
        custom = quests == null ? List.of() : quests.stream().filter(q -> q != null && q.id != null).toList();
        rebuild();
    }

    private static boolean settingsAllow(QuestRequirements req, BingoGameData data) {
        if (req == null) return true;
        if (req.requireHostileMobs && !data.hostileMobsEnabled) return false;
        if (req.requireHunger && !data.hungerEnabled) return false;
        if (req.requireEffectsDisabled && data.randomEffectsIntervalSeconds > 0) return false;
        if (req.requireRtpDisabled && data.rtpEnabled) return false;
        if (req.requirePvpEnabled && !data.pvpEnabled) return false;
        return !(req.requireDaylightNotDayOnly && data.daylightMode == 1);
    }

    private static void rebuild() {
        Map<String, QuestDefinition> map = new LinkedHashMap<>();
        for (QuestDefinition quest : builtIn) map.put(quest.id, quest);
        for (QuestDefinition quest : custom) map.put(quest.id, quest);
        byId = Collections.unmodifiableMap(map);
        all = List.copyOf(map.values());
    }

    private static List<Row> readRows() {
        return JsonResourceUtil.readList(RESOURCE, new TypeToken<List<Row>>() {}, "quest list");
    }

    private record Row(String id, String name, String description, String rarity, String category,
                       String extra, String texture, QuestRequirements requirements, Integer max) {
    }
}
