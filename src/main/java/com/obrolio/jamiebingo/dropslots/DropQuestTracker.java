/*
 * Tracks quest progress while the win condition is drop slots, storing it on the matching tile of
 * the player's team board. tile resolves player to team to board to the first live, unlocked tile
 * with the quest id. progress creates the per-player record on that tile on first use and starts
 * the quest through QuestEvents. The read and write helpers go through that record. teamProgress
 * merges members' values for check, which completes the quest at its maximum and then syncs
 * progress.
 */
package com.obrolio.jamiebingo.dropslots;

import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.quest.ObtainListQuestRegistry;
import com.obrolio.jamiebingo.quest.QuestEvents;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DropQuestTracker {
    private DropQuestTracker() {
    }

    /**
     * Only true when the player and their server exist and the game's win condition is DROP_SLOTS.
     */
    public static boolean inMode(ServerPlayer player) {
        return player != null && EntityServerUtil.getServer(player) != null
                && BingoGameData.get(EntityServerUtil.getServer(player)).winCondition == WinCondition.DROP_SLOTS;
    }

    public static DropSlotsState.Tile tile(ServerPlayer player, String questId) {
        if (!inMode(player)) {
            return null;
        }
        MinecraftServer server = EntityServerUtil.getServer(player);
        BingoGameData game = BingoGameData.get(server);
        // No tile counts while the game is inactive, in its start countdown, or after drop slots
        // has finished.
        if (!game.active || game.startCountdownActive || game.dropSlots.finished) {
            return null;
        }
        UUID team = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
        // Boards are keyed by the team UUID's string form; a player without a team has no board.
        DropSlotsState.Board board = team == null ? null : game.dropSlots.boards.get(team.toString());
        if (board == null || board.out) {
            return null;
        }
        // Only tiles with y at or above 0 that are not locked qualify; if ids repeat, the first
        // match wins.
        return board.tiles.stream()
                .filter(tile -> tile.y >= 0D && !tile.locked && tile.id.equals(questId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Outside drop-slots mode every quest is accepted; inside it, only quests with a live tile on
     * the team board are.
     */
    public static boolean accepts(ServerPlayer player, String questId) {
        return !inMode(player) || tile(player, questId) != null;
    }

    public static DropQuestProgress progress(ServerPlayer player, String questId) {
        DropSlotsState.Tile tile = tile(player, questId);
        if (tile == null) {
            return null;
        }
        // The per-tile map is created on demand and keyed by the player UUID string.
        if (tile.questProgress == null) {
            tile.questProgress = new LinkedHashMap<>();
        }
        String playerId = EntityUtil.getUUID(player).toString();
        DropQuestProgress progress = tile.questProgress.get(playerId);
        if (progress != null) {
            return progress;
        }
        // beginDropQuest runs only when this player's record for the tile is first created.
        progress = new DropQuestProgress();
        tile.questProgress.put(playerId, progress);
        QuestEvents.beginDropQuest(player, questId);
        return progress;
    }

    public static int raw(ServerPlayer player, String questId) {
        DropQuestProgress progress = progress(player, questId);
        return progress == null ? 0 : progress.value;
    }

    public static void set(ServerPlayer player, String questId, int value) {
        DropQuestProgress progress = progress(player, questId);
        if (progress != null) {
            // Negative values are stored as 0.
            progress.value = Math.max(0, value);
        }
    }

    public static int display(ServerPlayer player, String questId) {
        DropQuestProgress progress = progress(player, questId);
        if (progress == null) {
            return 0;
        }
        // List quests report the number of collected requirement keys; level, obtain-64 and bundle
        // quests read QuestTracker's raw progress instead of the stored value.
        if (ObtainListQuestRegistry.hasVisibleProgressList(questId)) {
            return progress.requirements.size();
        }
        if (questId.startsWith("quest.reach_level_")
                || questId.startsWith("quest.obtain_64_")
                || questId.equals("quest.fill_a_bundle_with_16_bundles")) {
            return QuestTracker.getRawPlayerProgressForQuest(player, questId);
        }
        return DropQuestProgress.display(questId, progress.value);
    }

    public static Set<String> requirements(ServerPlayer player, String questId) {
        DropQuestProgress progress = progress(player, questId);
        // Returns a copy, so callers cannot change the stored set; it is empty when there is no
        // live tile.
        return progress == null ? Set.of() : Set.copyOf(progress.requirements);
    }

    public static boolean record(ServerPlayer player, String questId, Collection<String> keys, boolean replace) {
        DropQuestProgress progress = progress(player, questId);
        if (progress == null) {
            return false;
        }
        // replace is passed as allowDecrease, so true swaps the whole set for keys.
        return progress.record(keys, replace);
    }

    public static Set<String> teamRequirements(MinecraftServer server, UUID team, String questId) {
        BingoGameData game = BingoGameData.get(server);
        DropSlotsState.Board board = game.dropSlots.boards.get(team.toString());
        if (board == null) {
            return Set.of();
        }
        // Unlike tile, this lookup ignores the locked flag and y position.
        DropSlotsState.Tile tile = board.tiles.stream()
                .filter(candidate -> candidate.id.equals(questId))
                .findFirst()
                .orElse(null);
        if (tile == null || tile.questProgress == null) {
            return Set.of();
        }
        // For simultaneous quests the largest single player's set wins, and the earlier one wins a
        // tie; for other quests all players' sets are joined.
        Set<String> merged = new LinkedHashSet<>();
        for (DropQuestProgress progress : tile.questProgress.values()) {
            if (ObtainListQuestRegistry.isSimultaneousQuest(questId)) {
                if (progress.requirements.size() > merged.size()) {
                    merged = new LinkedHashSet<>(progress.requirements);
                }
            } else {
                merged.addAll(progress.requirements);
            }
        }
        return merged;
    }

    public static int teamProgress(MinecraftServer server, UUID team, String questId) {
        if (ObtainListQuestRegistry.hasVisibleProgressList(questId)) {
            return teamRequirements(server, team, questId).size();
        }
        TeamData.TeamInfo info = TeamData.get(server).getTeams().stream()
                .filter(candidate -> candidate.id.equals(team))
                .findFirst()
                .orElse(null);
        if (info == null) {
            return 0;
        }
        int result = 0;
        // Values are summed only with team sync on and for quest ids outside these patterns;
        // otherwise the best online member's value is used.
        boolean sum = BingoGameData.get(server).teamSyncEnabled
                && !questId.startsWith("quest.reach_level_")
                && !questId.startsWith("quest.obtain_")
                && !questId.startsWith("quest.fill_")
                && !questId.contains("at_once");
        for (UUID id : info.members) {
            ServerPlayer member = ServerPlayerListUtil.getPlayer(server, id);
            // Members who are not online are skipped in this loop.
            if (member != null) {
                int memberValue = display(member, questId);
                result = sum ? result + memberValue : Math.max(result, memberValue);
            }
        }
        if (sum) {
            DropSlotsState.Board board = BingoGameData.get(server).dropSlots.boards.get(team.toString());
            DropSlotsState.Tile tile = board == null ? null : board.tiles.stream()
                    .filter(candidate -> candidate.id.equals(questId))
                    .findFirst()
                    .orElse(null);
            if (tile != null && tile.questProgress != null) {
                // When summing, raw values of every recorded player, offline ones included, are
                // added before scaling: 150 and 250 on the sprint quest give 400 / 100 = 4, not 1
                // + 2 = 3.
                result = DropQuestProgress.display(questId, tile.questProgress.values().stream().mapToInt(progress -> progress.value).sum());
            }
        }
        Integer max = QuestTracker.getQuestMax(questId);
        // The result is capped at the quest maximum when one is defined.
        return max == null ? result : Math.min(max, result);
    }

    public static void check(ServerPlayer player, String questId) {
        MinecraftServer server = EntityServerUtil.getServer(player);
        BingoGameData game = BingoGameData.get(server);
        UUID team = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
        Integer max = QuestTracker.getQuestMax(questId);
        // Completes only when a positive maximum exists, using team progress when team sync is on
        // and the player has a team; progress is synced either way.
        if (max != null && max > 0
                && (game.teamSyncEnabled && team != null
                        ? teamProgress(server, team, questId)
                        : display(player, questId)) >= max) {
            QuestTracker.complete(player, questId);
        }
        BroadcastHelper.syncProgress(player);
    }
}
