package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.SlotResolver;

import java.util.List;

/** The local team's mines, as last synced: their source quests, the triggered one and the defuse quest. */
public final class ClientMineState {
    private static List<String> sourceQuestIds = List.of();
    private static List<String> displayNames = List.of();
    private static String triggeredQuestId = "";
    private static String defuseQuestId = "";

    private ClientMineState() {
    }

    /**
     * displayNames runs parallel to sourceQuestIds. Null lists and strings become empty, and an
     * inactive state has no mines. The timer, damage progress and defuse name are taken in the
     * synced order, but no client code reads them back.
     */
    public static void set(boolean isActive, List<String> sourceIds, List<String> names, String triggeredId,
                           int secondsLeft, String progressId, int progressValue, int progressLimit,
                           String defuseId, String defuseName) {
        sourceQuestIds = !isActive || sourceIds == null ? List.of() : List.copyOf(sourceIds);
        displayNames = names == null ? List.of() : List.copyOf(names);
        triggeredQuestId = triggeredId == null ? "" : triggeredId;
        defuseQuestId = defuseId == null ? "" : defuseId;
    }

    /** The team's mines by source quest id; empty when there are none. */
    public static List<String> sourceQuestIds() {
        return sourceQuestIds;
    }

    public static String triggeredQuestId() {
        return triggeredQuestId;
    }

    public static String defuseQuestId() {
        return defuseQuestId;
    }

    /** The synced name of a mine, else the name from the quest and item lists, else the id itself. */
    public static String displayNameFor(String slotId) {
        if (slotId == null) return "";
        int index = sourceQuestIds.indexOf(slotId);
        if (index >= 0 && index < displayNames.size() && displayNames.get(index) != null && !displayNames.get(index).isBlank()) {
            return displayNames.get(index);
        }
        BingoSlot slot = SlotResolver.resolveSlot(slotId);
        return slot == null || slot.getName() == null || slot.getName().isBlank() ? slotId : slot.getName();
    }

    /** The card slot for a mine's source quest, for its icon; null for a blank id. */
    public static BingoSlot slotFor(String questId) {
        if (questId == null || questId.isBlank()) return null;
        BingoSlot slot = SlotResolver.resolveSlot(questId);
        return slot != null ? slot : new BingoSlot(questId, displayNameFor(questId), "", "");
    }
}
