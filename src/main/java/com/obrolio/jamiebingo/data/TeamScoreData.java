/*
 * Keeps two running point totals, one keyed by team id and one by player id, and saves each as a
 * list of Id/Score compounds through the codec in TYPE. award adds to both at once, reset empties
 * both, and ensureTeamsExist seeds zero entries from the current TeamData, so listed teams and
 * members have a value before any points are given. Each of these calls marks the data dirty.
 * Lookups return 0 for a null id or an id with no entry.
 */
package com.obrolio.jamiebingo.data;

import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Points per team and per player for the current match. Stored with the overworld. */
public class TeamScoreData extends SavedData {

    private static final String DATA_NAME = "jamiebingo_team_scores";
    private static final Codec<TeamScoreData> CODEC = NbtSavedDataCodec.of(data -> data.save(new CompoundTag()), TeamScoreData::load);
    private static final SavedDataType<TeamScoreData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("jamiebingo", DATA_NAME), TeamScoreData::new, CODEC, DataFixTypes.LEVEL);
    private static final Map<MinecraftServer, TeamScoreData> FALLBACK_BY_SERVER = new WeakHashMap<>();

    /**
     * LinkedHashMap keeps the order in which ids first got an entry, which is also the order of
     * the saved lists.
     */
    private final Map<UUID, Integer> teamScores = new LinkedHashMap<>();
    private final Map<UUID, Integer> playerScores = new LinkedHashMap<>();

    public TeamScoreData() {
    }

    public static TeamScoreData get(MinecraftServer server) {
        return SavedDataUtil.getOrFallback(server, TYPE, FALLBACK_BY_SERVER);
    }

    /** Adds the points to the team's total and, when a player is given, to that player's total. */
    public void award(UUID teamId, UUID playerId, int points) {
        // merge with Integer::sum stores the points for a new id and adds them to an existing
        // total; for example 3 then -1 leaves 2. Negative points subtract, and the sum wraps on
        // int overflow.
        if (teamId != null) teamScores.merge(teamId, points, Integer::sum);
        if (playerId != null) playerScores.merge(playerId, points, Integer::sum);
        // Marks dirty even when both ids are null and nothing changed.
        SavedDataUtil.markDirty(this);
    }

    public int getTeamScore(UUID teamId) {
        return teamId == null ? 0 : teamScores.getOrDefault(teamId, 0);
    }

    public int getPlayerScore(UUID playerId) {
        return playerId == null ? 0 : playerScores.getOrDefault(playerId, 0);
    }

    public void reset() {
        teamScores.clear();
        playerScores.clear();
        SavedDataUtil.markDirty(this);
    }

    /** Gives every team of TeamData (and each of its members) an entry, 0 when new. */
    public void ensureTeamsExist(MinecraftServer server) {
        // Reads TeamData's live list; putIfAbsent leaves existing totals alone, so calling this
        // again after awards keeps every score.
        for (TeamData.TeamInfo team : TeamData.get(server).getTeams()) {
            if (team.id == null) continue;
            teamScores.putIfAbsent(team.id, 0);
            for (UUID member : team.members) {
                if (member != null) playerScores.putIfAbsent(member, 0);
            }
        }
        // Marks dirty even when no entry was added.
        SavedDataUtil.markDirty(this);
    }

    public CompoundTag save(CompoundTag tag) {
        NbtUtil.putTag(tag, "Teams", writeScores(teamScores));
        NbtUtil.putTag(tag, "Players", writeScores(playerScores));
        return tag;
    }

    /**
     * The same reader fills both maps; a missing Teams or Players list leaves that map empty.
     */
    public static TeamScoreData load(CompoundTag tag) {
        TeamScoreData data = new TeamScoreData();
        readScores(tag.getListOrEmpty("Teams"), data.teamScores);
        readScores(tag.getListOrEmpty("Players"), data.playerScores);
        return data;
    }

    private static ListTag writeScores(Map<UUID, Integer> scores) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Integer> entry : scores.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putIntArray("Id", UUIDUtil.uuidToIntArray(entry.getKey()));
            NbtUtil.putInt(t, "Score", entry.getValue());
            list.add(t);
        }
        return list;
    }

    private static void readScores(ListTag list, Map<UUID, Integer> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            UUID id = NbtUtil.getUuid(t, "Id");
            if (id == null) continue;
            // A missing Score reads as 0, and an Id listed twice keeps the value read last.
            into.put(id, NbtUtil.getInt(t, "Score", 0));
        }
    }
}
