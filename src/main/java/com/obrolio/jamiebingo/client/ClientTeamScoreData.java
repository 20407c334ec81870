/*
 * Keeps the team standings from the score sync packet in a map keyed by team id. Each update
 * replaces every entry and also passes the raw payloads on to ScoreboardPresentation, which
 * readers then use to sort the teams. Every access is synchronized on the class, so a sync and a
 * read cannot interleave.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.network.PacketSyncTeamScores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.DyeColor;

/** The team standings as last synced (PacketSyncTeamScores). */
public final class ClientTeamScoreData {

    /**
     * One team's row; its public fields are filled from one payload in update.
     */
    public static class TeamEntry {
        public UUID teamId;
        public DyeColor color;
        public int totalScore;
        public int completedLines;
        /** -1 = hidden. */
        public int availableSkillPoints = -1;
        /**
         * Member id to score and to display name, copied from the payload.
         */
        public Map<UUID, Integer> memberScores = new HashMap<>();
        public Map<UUID, String> memberNames = new HashMap<>();

        public TeamEntry() {
        }
    }

    /**
     * Insertion order follows the payload list; a repeated team id overwrites the earlier entry
     * but keeps its first position.
     */
    private static final Map<UUID, TeamEntry> TEAMS = new LinkedHashMap<>();

    private ClientTeamScoreData() {}

    public static synchronized boolean hasData() {
        return !TEAMS.isEmpty();
    }

    /** The teams by score, highest first; ties by team id. */
    public static synchronized List<TeamEntry> getTeamsSorted() {
        return ScoreboardPresentation.sorted(TEAMS.values());
    }

    /** Replaces the standings with these teams. */
    public static synchronized void update(List<PacketSyncTeamScores.TeamPayload> payloads) {
        // Cleared before the null check, so a null list leaves no standings.
        TEAMS.clear();
        if (payloads == null) return;
        // Receives the full list, including null payloads and payloads without ids, before the
        // filtering below.
        ScoreboardPresentation.update(payloads);
        for (PacketSyncTeamScores.TeamPayload payload : payloads) {
            // The team id is the map key, so a payload without one cannot be stored.
            if (payload == null || payload.teamId == null) continue;
            TeamEntry entry = new TeamEntry();
            entry.teamId = payload.teamId;
            entry.color = payload.color;
            entry.totalScore = payload.totalScore;
            entry.completedLines = payload.completedLines;
            entry.availableSkillPoints = payload.availableSkillPoints;
            // putAll copies the mappings, so later changes to the payload's maps do not reach this
            // entry.
            entry.memberScores.putAll(payload.memberScores);
            entry.memberNames.putAll(payload.memberNames);
            TEAMS.put(entry.teamId, entry);
        }
    }

    public static synchronized void clear() {
        TEAMS.clear();
    }
}
