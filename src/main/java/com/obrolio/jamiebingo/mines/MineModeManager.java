package com.obrolio.jamiebingo.mines;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Mines mode: hidden source quests that set off a mine when a player completes one. This form holds
 * only the choice of source quests that a match start records; the mine runtime is not part of it.
 */
public final class MineModeManager {
    private MineModeManager() {}

    /**
     * mineAmount distinct quest ids, drawn with rng from the quests that can be goals under the
     * game's settings, so the same rng state gives the same choice.
     */
    public static List<String> selectedSourceQuestIds(BingoGameData data, Random rng) {
        List<String> ids = new ArrayList<>();
        if (data == null || rng == null) return ids;
        for (QuestDefinition quest : QuestDatabase.getEligibleQuests(null, data)) {
            if (quest != null && quest.id != null && !quest.id.isBlank()) ids.add(quest.id);
        }
        Collections.sort(ids);
        Collections.shuffle(ids, rng);
        return new ArrayList<>(ids.subList(0, Math.min(Math.max(0, data.mineAmount), ids.size())));
    }
}
