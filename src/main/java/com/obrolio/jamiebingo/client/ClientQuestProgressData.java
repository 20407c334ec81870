package com.obrolio.jamiebingo.client;

import java.util.HashMap;
import java.util.Map;

/** Progress counters of quests for the local player; max <= 0 means no progress bar. */
public final class ClientQuestProgressData {
    private static final Map<String, int[]> PROGRESS = new HashMap<>();

    private ClientQuestProgressData() {}

    /** The server's latest counters, quest id to {progress, max}; other quests show none. */
    public static synchronized void set(Map<String, int[]> progress) {
        PROGRESS.clear();
        PROGRESS.putAll(progress);
    }

    public static synchronized int getProgress(String questId) {
        int[] entry = questId == null ? null : PROGRESS.get(questId);
        return entry == null ? 0 : entry[0];
    }

    public static synchronized int getMax(String questId) {
        int[] entry = questId == null ? null : PROGRESS.get(questId);
        return entry == null ? 0 : entry[1];
    }
}
