package com.obrolio.jamiebingo.mines;

import com.obrolio.jamiebingo.client.OnlineMatchClient;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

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

    /**
     * Takes over the mine state the online match service reported for the player: the active
     * mines, the one the player set off with its time left, the damage quest progress and the
     * defuse quest. An inactive snapshot leaves no mines.
     */
    public static void applyOnlineSharedState(MinecraftServer server, UUID playerId, OnlineMatchClient.MineSnapshot snapshot) {
        if (server == null || playerId == null || snapshot == null) return;
        BingoGameData data = BingoGameData.get(server);
        data.getMineResumeSourceIds().clear();
        if (snapshot.active() && snapshot.sourceQuestIds() != null) data.getMineResumeSourceIds().addAll(snapshot.sourceQuestIds());
        String triggered = snapshot.triggeredQuestId() == null ? "" : snapshot.triggeredQuestId();
        if (triggered.isBlank()) {
            data.getMineResumeTriggeredSourceByPlayer().remove(playerId);
            data.getMineResumeRemainingSecondsByPlayer().remove(playerId);
        } else {
            data.getMineResumeTriggeredSourceByPlayer().put(playerId, triggered);
            data.getMineResumeRemainingSecondsByPlayer().put(playerId, snapshot.remainingSeconds());
        }
        if (snapshot.progressQuestId() == null || snapshot.progressQuestId().isBlank()) {
            data.getMineResumeDamageProgressByPlayer().remove(playerId);
        } else {
            data.getMineResumeDamageProgressByPlayer().put(playerId, Math.max(0, snapshot.progress()));
        }
        data.mineResumeDefuseQuestId = snapshot.defuseQuestId() == null ? "" : snapshot.defuseQuestId();
        data.mineResumeDefuseDisplayName = snapshot.defuseDisplayName() == null ? "" : snapshot.defuseDisplayName();
        SavedDataUtil.markDirty(data);
    }
}
