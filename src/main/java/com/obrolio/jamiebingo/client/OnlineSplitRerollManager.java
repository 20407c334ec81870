/*
 * Runs a turn-based reroll phase for an online match on the client, keeping shared static state
 * that is wiped whenever the saved data leaves the reroll context. tick waits until the synced
 * player count reaches the match's target, reopens the casino screen, and lets the first listed
 * player build and publish the initial state from the current card. applyRuntimeSnapshot takes
 * each incoming state, pushes slots and turn info into ClientCasinoState, and plays its last event
 * once by nonce. It then rebuilds the saved card on the server thread and starts the match once
 * the state is finished. submitReroll rolls the local player's chosen cell, runs the result
 * through applyRuntimeSnapshot, and publishes it.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.ColorVariantUtil;
import com.obrolio.jamiebingo.bingo.ConfigurableCardGenerator;
import com.obrolio.jamiebingo.bingo.ResolvedSlot;
import com.obrolio.jamiebingo.client.casino.ClientCasinoState;
import com.obrolio.jamiebingo.client.screen.CasinoBingoScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class OnlineSplitRerollManager {
    /**
     * Latest known reroll state, whether it came from a snapshot or a local submission; while it
     * is null the host may build and publish the initial state in tick.
     */
    private static OnlineMatchClient.RerollState latestRerollState = null;
    /**
     * Match id the current state belongs to; when the active match id differs, tick resets the
     * per-match fields.
     */
    private static String latestRerollMatchId = "";
    /**
     * Match id for which beginMatchAfterCasino already ran, so each match is started at most once
     * after its reroll finishes.
     */
    private static String lastStartedAfterRerollMatchId = "";
    /**
     * Set from a publishState call until its future completes, whether it succeeds or fails; tick
     * does not publish while it is set.
     */
    private static boolean publishInFlight = false;
    /**
     * Roster used by allPlayersSynced when there is no active match to give a target count.
     */
    private static List<String> latestKnownPlayerNames = List.of();
    /**
     * Synced player count from the latest runtime snapshot, floored at 0 and compared against the
     * target count.
     */
    private static int latestSyncedPlayerCount = 0;
    /**
     * Highest event nonce already animated; events at or below it are skipped so a repeated
     * snapshot does not replay the roll.
     */
    private static int lastAppliedEventNonce = 0;

    private OnlineSplitRerollManager() {
    }

    public static void tick(
            Minecraft minecraft,
            MinecraftServer server,
            BingoGameData data,
            String selfPlayerName
    ) {
        // Outside the bootstrap context all state is reset, so nothing from an earlier match
        // carries over.
        if (!isOnlineRerollBootstrapContext(data)) {
            clear();
            return;
        }

        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (activeMatch != null && activeMatch.matchId() != null && !activeMatch.matchId().isBlank()) {
            // A new match id resets per-match state; the synced count drops to 0, so the gate
            // below stays closed until a fresh snapshot reports players.
            if (!activeMatch.matchId().equals(latestRerollMatchId)) {
                latestRerollMatchId = activeMatch.matchId();
                latestRerollState = null;
                lastStartedAfterRerollMatchId = "";
                lastAppliedEventNonce = 0;
                latestKnownPlayerNames = sanitizePlayerNames(activeMatch.playerNames(), selfPlayerName);
                latestSyncedPlayerCount = 0;
            }
        }

        if (activeMatch != null) {
            // The roster is refreshed on every tick, not only when the match changes.
            latestKnownPlayerNames = sanitizePlayerNames(activeMatch.playerNames(), selfPlayerName);
        }

        // Waits for everyone: with a target of 3 and a synced count of 2 it returns here.
        if (!allPlayersSynced(activeMatch)) {
            return;
        }

        // Keeps the casino screen open while a reroll is active, outside the draft phase, if any
        // other screen is showing.
        if (minecraft != null
                && !ClientCasinoState.isDraftPhase()
                && latestRerollState != null
                && latestRerollState.active()
                && !(ClientMinecraftUtil.getScreen(minecraft) instanceof CasinoBingoScreen)) {
            ClientMinecraftUtil.setScreen(minecraft, new CasinoBingoScreen());
        }

        // Only the first listed player publishes, and only while no state is known and no publish
        // is pending.
        if (latestRerollState != null || publishInFlight || activeMatch == null || !isHost(activeMatch, selfPlayerName)) {
            return;
        }

        // A null result means the card or roster is not ready yet, and the next tick tries again.
        OnlineMatchClient.RerollState initialState = buildInitialState(activeMatch, data, selfPlayerName);
        if (initialState != null) {
            publishState(activeMatch.matchId(), initialState);
        }
    }

    public static void applyRuntimeSnapshot(
            Minecraft minecraft,
            MinecraftServer server,
            BingoGameData data,
            String selfPlayerName,
            OnlineMatchClient.RuntimeSnapshot snapshot
    ) {
        if (!isOnlineRerollBootstrapContext(data)) {
            clear();
            return;
        }

        // A null snapshot empties the roster and sets the synced count to 0, which closes the sync
        // gate in tick and below.
        latestKnownPlayerNames = snapshot == null ? List.of() : sanitizeRuntimePlayerNames(snapshot.players(), selfPlayerName);
        latestSyncedPlayerCount = snapshot == null ? 0 : Math.max(0, snapshot.syncedPlayerCount());

        OnlineMatchClient.RerollState rerollState = snapshot == null ? null : snapshot.rerollState();
        // Without a reroll state only the roster and synced count change.
        if (rerollState == null) {
            return;
        }

        latestRerollState = rerollState;
        // The match id comes from the saved data rather than from the cached active match.
        latestRerollMatchId = data.activeOnlineMatchId == null ? "" : data.activeOnlineMatchId;

        int size = Math.max(1, data.size);
        List<ClientCasinoState.VisualSlotPlacement> placements = rerollState.slots().stream()
                .map(slot -> new ClientCasinoState.VisualSlotPlacement(
                        slot.x(),
                        slot.y(),
                        slot.id(),
                        slot.name(),
                        slot.category(),
                        slot.rarity(),
                        slot.isQuest()
                ))
                .toList();
        // A turn counts as yours only if the name is not blank and matches yours, ignoring case.
        boolean yourTurn = !rerollState.currentTurnPlayerName().isBlank()
                && rerollState.currentTurnPlayerName().equalsIgnoreCase(resolvePlayerName(selfPlayerName));

        ClientCasinoState.syncOnlineRerollState(
                size,
                placements,
                rerollState.currentTurnPlayerName(),
                yourTurn,
                rerollState.remainingFor(resolvePlayerName(selfPlayerName))
        );

        // Same screen rule as in tick, with the sync check made against the cached active match.
        if (minecraft != null
                && !ClientCasinoState.isDraftPhase()
                && rerollState.active()
                && allPlayersSynced(OnlineMatchClient.cachedSnapshot().activeMatch())
                && !(ClientMinecraftUtil.getScreen(minecraft) instanceof CasinoBingoScreen)) {
            ClientMinecraftUtil.setScreen(minecraft, new CasinoBingoScreen());
        }

        OnlineMatchClient.RerollEvent lastEvent = rerollState.lastEvent();
        // Nonces only move forward: if the last applied nonce is 4, an event with nonce 5 is
        // animated and stored, and a later snapshot carrying 5 again is ignored.
        if (lastEvent != null && lastEvent.nonce() > lastAppliedEventNonce) {
            lastAppliedEventNonce = lastEvent.nonce();
            ClientCasinoState.onSlotStart(lastEvent.x(), lastEvent.y());
            ClientCasinoState.onFinalRolled(
                    lastEvent.x(),
                    lastEvent.y(),
                    lastEvent.id(),
                    lastEvent.name(),
                    lastEvent.category(),
                    lastEvent.rarity(),
                    lastEvent.isQuest()
            );
        }

        // The card is rebuilt on the server thread from the snapshot slots, and slots outside the
        // card size are dropped.
        server.execute(() -> {
            BingoCard card = new BingoCard(size);
            for (OnlineMatchClient.RerollSlot slot : rerollState.slots()) {
                if (slot == null || slot.x() < 0 || slot.y() < 0 || slot.x() >= size || slot.y() >= size) {
                    continue;
                }
                card.setSlot(slot.x(), slot.y(), new BingoSlot(slot.id(), slot.name(), slot.category(), slot.rarity()));
            }

            data.currentCard = card;
            SavedDataUtil.markDirty(data);

            // Starts the match only once per match id, and only when the reroll is finished, no
            // countdown is running and the game has not started.
            if (rerollState.finished()
                    && !latestRerollMatchId.isBlank()
                    && !latestRerollMatchId.equals(lastStartedAfterRerollMatchId)
                    && !data.startCountdownActive
                    && data.gameStartTick == -1) {
                // Marked before starting so that snapshots arriving later skip this block.
                lastStartedAfterRerollMatchId = latestRerollMatchId;
                // Every player gets the final card before the match begins.
                for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
                    BroadcastHelper.syncCard(player);
                }
                data.beginMatchAfterCasino(server);
            }
        });
    }

    /**
     * Returns true only when the local player's reroll was applied and published; every refusal
     * returns false and changes nothing.
     */
    public static boolean submitReroll(Minecraft minecraft, int x, int y) {
        if (minecraft == null || latestRerollState == null || latestRerollState.finished()) {
            return false;
        }

        // Requires the integrated single-player server, because the card data and the roll both
        // come from it.
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return false;
        }

        BingoGameData data = BingoGameData.get(server);
        // Stricter than the bootstrap check: no countdown may be running and the game must not
        // have started.
        if (data == null || !isOnlineRerollContext(data)) {
            return false;
        }

        // A null name resolves to the local session user's name.
        String selfPlayerName = resolvePlayerName(null);
        // Only the player whose turn it is, matched ignoring case, and who still has rerolls left
        // may roll.
        if (selfPlayerName.isBlank() || !latestRerollState.currentTurnPlayerName().equalsIgnoreCase(selfPlayerName)) {
            return false;
        }
        if (latestRerollState.remainingFor(selfPlayerName) <= 0) {
            return false;
        }

        OnlineMatchClient.RerollState updated = applyReroll(server, data, latestRerollState, selfPlayerName, x, y);
        if (updated == null) {
            return false;
        }

        latestRerollState = updated;
        // The result goes through the same path as remote snapshots, and the synced count is
        // passed on so the sync gate stays open; because the player list is empty, the roster
        // becomes just the local player.
        applyRuntimeSnapshot(
                minecraft,
                server,
                data,
                selfPlayerName,
                new OnlineMatchClient.RuntimeSnapshot(
                        List.of(),
                        latestSyncedPlayerCount,
                        0,
                        0,
                        0,
                        "",
                        List.of(),
                        List.of(),
                        Map.of(),
                        List.of(),
                        OnlineMatchClient.MineSnapshot.empty(),
                        OnlineMatchClient.PowerSlotSnapshot.empty(),
                        null,
                        updated,
                        0,
                        0,
                        0,
                        false,
                        false,
                        false,
                        "",
                        "",
                        List.of(),
                        "ok",
                        ""
                )
        );

        // With no saved match id, publishState does nothing.
        String matchId = data.activeOnlineMatchId == null ? "" : data.activeOnlineMatchId;
        publishState(matchId, updated);
        return true;
    }

    private static OnlineMatchClient.RerollState buildInitialState(
            OnlineMatchClient.ActiveMatch activeMatch,
            BingoGameData data,
            String selfPlayerName
    ) {
        // Returns null until a current card exists.
        if (activeMatch == null || data == null || data.currentCard == null) {
            return null;
        }
        // Turn order follows the active match's names, de-duplicated, with the local player
        // appended if missing, so the first listed player goes first.
        List<String> turnOrder = sanitizePlayerNames(activeMatch.playerNames(), selfPlayerName);
        // With a target of 4 and only 3 names the result is null, and tick retries on a later
        // tick.
        int requiredPlayers = Math.max(1, activeMatch.targetPlayerCount());
        if (turnOrder.size() < requiredPlayers) {
            return null;
        }

        List<OnlineMatchClient.RerollPlayerState> players = new ArrayList<>();
        for (String playerName : turnOrder) {
            // Each player starts with the configured reroll count, floored at 0.
            players.add(new OnlineMatchClient.RerollPlayerState(playerName, Math.max(0, data.rerollsPerPlayer)));
        }

        // The state starts active and unfinished at turn index 0, with no last event.
        return new OnlineMatchClient.RerollState(
                true,
                false,
                turnOrder,
                0,
                List.copyOf(players),
                captureSlots(data.currentCard),
                null
        );
    }

    private static OnlineMatchClient.RerollState applyReroll(
            MinecraftServer server,
            BingoGameData data,
            OnlineMatchClient.RerollState state,
            String playerName,
            int x,
            int y
    ) {
        // The card is rebuilt from the state's slots rather than from the saved card, so every
        // client rolls against the same grid.
        BingoCard card = new BingoCard(Math.max(1, data.size));
        for (OnlineMatchClient.RerollSlot slot : state.slots()) {
            if (slot == null) {
                continue;
            }
            card.setSlot(slot.x(), slot.y(), new BingoSlot(slot.id(), slot.name(), slot.category(), slot.rarity()));
        }

        if (x < 0 || y < 0 || x >= card.getSize() || y >= card.getSize()) {
            return null;
        }

        BingoSlot oldSlot = card.getSlot(x, y);
        // An empty cell cannot be rerolled.
        if (oldSlot == null) {
            return null;
        }

        // The replaced slot's group key is released so it does not block the roll, and its
        // category count drops by one, floored at 0.
        Set<String> usedKeys = buildUsedKeys(card, data);
        usedKeys.remove(groupKeyForBingoSlot(oldSlot, data));
        Map<String, Integer> categoryCounts = buildCategoryCounts(card);
        if (oldSlot.getCategory() != null && !oldSlot.getCategory().isBlank()) {
            categoryCounts.computeIfPresent(oldSlot.getCategory(), (key, value) -> Math.max(0, value - 1));
        }

        // The seed depends on the card seed's hash, the turn index and the cell. With a hash of 0,
        // turn 0, x 1 and y 2 it is 17 ^ (1 << 32) ^ 2 = 4294967315, so the same inputs always
        // give the same roll.
        long seed = (data.activeOnlineCardSeed == null ? 0 : data.activeOnlineCardSeed.hashCode())
                ^ (31L * Math.max(0, state.turnIndex()) + 17L)
                ^ ((long) x << 32)
                ^ y;
        ResolvedSlot resolved = ConfigurableCardGenerator.rollResolvedSlot(
                data,
                server,
                usedKeys,
                categoryCounts,
                data.difficulty,
                data.composition == null ? CardComposition.CLASSIC_ONLY : data.composition,
                data.questPercent,
                data.getBlacklistedSlotIds(),
                new Random(seed)
        );
        // If the generator finds no slot, the reroll fails and no reroll is spent.
        if (resolved == null) {
            return null;
        }

        card.setSlot(x, y, new BingoSlot(resolved.id, resolved.name, resolved.category, resolved.rarity));

        // Only the rolling player, matched ignoring case, loses one reroll, floored at 0.
        List<OnlineMatchClient.RerollPlayerState> nextPlayers = new ArrayList<>();
        for (OnlineMatchClient.RerollPlayerState player : state.players()) {
            int remaining = player.remaining();
            if (player.playerName().equalsIgnoreCase(playerName)) {
                remaining = Math.max(0, remaining - 1);
            }
            nextPlayers.add(new OnlineMatchClient.RerollPlayerState(player.playerName(), remaining));
        }

        // The phase finishes when no player has rerolls left, and active is set to the opposite.
        boolean finished = nextPlayers.stream().allMatch(player -> player.remaining() <= 0);
        int nextTurnIndex = nextTurnIndex(state.turnOrder(), nextPlayers, state.turnIndex());
        // The event nonce is one past the previous event's nonce, or 1 for the first event.
        int nextNonce = state.lastEvent() == null ? 1 : state.lastEvent().nonce() + 1;

        return new OnlineMatchClient.RerollState(
                !finished,
                finished,
                state.turnOrder(),
                nextTurnIndex,
                List.copyOf(nextPlayers),
                captureSlots(card),
                new OnlineMatchClient.RerollEvent(
                        nextNonce,
                        x,
                        y,
                        resolved.id,
                        resolved.name,
                        resolved.category,
                        resolved.rarity,
                        resolved.isQuest
                )
        );
    }

    /**
     * Picks the next player in turn order who still has rerolls, scanning forward and wrapping
     * around. With order A, B, C at index 0, where B has none and C has one, it returns 2. The
     * offset reaches the list size, so the current player is checked last. If nobody has rerolls
     * left, the index stays on the current player.
     */
    private static int nextTurnIndex(
            List<String> turnOrder,
            List<OnlineMatchClient.RerollPlayerState> players,
            int currentTurnIndex
    ) {
        if (turnOrder == null || turnOrder.isEmpty()) {
            return 0;
        }
        for (int offset = 1; offset <= turnOrder.size(); offset++) {
            int candidate = (Math.max(0, currentTurnIndex) + offset) % turnOrder.size();
            String playerName = turnOrder.get(candidate);
            for (OnlineMatchClient.RerollPlayerState player : players) {
                if (player != null && player.playerName().equalsIgnoreCase(playerName) && player.remaining() > 0) {
                    return candidate;
                }
            }
        }
        return Math.max(0, currentTurnIndex) % turnOrder.size();
    }

    /**
     * Lists non-empty cells row by row, and marks a slot as a quest when its id starts with
     * "quest.".
     */
    private static List<OnlineMatchClient.RerollSlot> captureSlots(BingoCard card) {
        List<OnlineMatchClient.RerollSlot> slots = new ArrayList<>();
        if (card == null) {
            return slots;
        }
        int size = card.getSize();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                BingoSlot slot = card.getSlot(x, y);
                if (slot == null) {
                    continue;
                }
                slots.add(new OnlineMatchClient.RerollSlot(
                        x,
                        y,
                        slot.getId(),
                        slot.getName(),
                        slot.getCategory(),
                        slot.getRarity(),
                        slot.getId() != null && slot.getId().startsWith("quest.")
                ));
            }
        }
        return List.copyOf(slots);
    }

    /**
     * Counts slots per category, ignoring null and blank categories.
     */
    private static Map<String, Integer> buildCategoryCounts(BingoCard card) {
        Map<String, Integer> counts = new HashMap<>();
        if (card == null) {
            return counts;
        }
        int size = card.getSize();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                BingoSlot slot = card.getSlot(x, y);
                if (slot == null) {
                    continue;
                }
                String category = slot.getCategory();
                if (category != null && !category.isBlank()) {
                    counts.merge(category, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    /**
     * Collects the group key of each non-empty cell; a slot with no id adds an empty key.
     */
    private static Set<String> buildUsedKeys(BingoCard card, BingoGameData data) {
        Set<String> keys = new LinkedHashSet<>();
        if (card == null) {
            return keys;
        }
        int size = card.getSize();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                BingoSlot slot = card.getSlot(x, y);
                if (slot != null) {
                    keys.add(groupKeyForBingoSlot(slot, data));
                }
            }
        }
        return keys;
    }

    /**
     * Quest ids map to the database's quest group key, or to "quest:" plus the rest of the id when
     * the quest is unknown. Item ids map to their color group key unless color variants are kept
     * separate, in which case the raw id is used.
     */
    private static String groupKeyForBingoSlot(BingoSlot slot, BingoGameData data) {
        if (slot == null) {
            return "";
        }
        String id = slot.getId();
        if (id == null || id.isBlank()) {
            return "";
        }
        if (id.startsWith("quest.")) {
            QuestDefinition quest = QuestDatabase.getQuestById(id);
            return quest != null
                    ? ColorVariantUtil.questGroupKey(quest)
                    : "quest:" + id.substring("quest.".length());
        }
        boolean separateVariants = data != null && data.itemColorVariantsSeparate;
        return separateVariants ? id : ColorVariantUtil.itemGroupKey(id);
    }

    /**
     * Trims names and removes exact duplicates, keeping their order; a blank entry becomes the
     * local user's name through resolvePlayerName. The local player is appended if not already
     * present.
     */
    private static List<String> sanitizePlayerNames(List<String> playerNames, String selfPlayerName) {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        if (playerNames != null) {
            for (String playerName : playerNames) {
                String normalized = resolvePlayerName(playerName);
                if (!normalized.isBlank()) {
                    ordered.add(normalized);
                }
            }
        }
        String self = resolvePlayerName(selfPlayerName);
        if (!self.isBlank() && !ordered.contains(self)) {
            ordered.add(self);
        }
        return List.copyOf(ordered);
    }

    /**
     * Same as sanitizePlayerNames but reads names from runtime player states; a null state counts
     * as a blank name.
     */
    private static List<String> sanitizeRuntimePlayerNames(List<OnlineMatchClient.RuntimePlayerState> players, String selfPlayerName) {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        if (players != null) {
            for (OnlineMatchClient.RuntimePlayerState player : players) {
                String normalized = resolvePlayerName(player == null ? "" : player.playerName());
                if (!normalized.isBlank()) {
                    ordered.add(normalized);
                }
            }
        }
        String self = resolvePlayerName(selfPlayerName);
        if (!self.isBlank()) {
            ordered.add(self);
        }
        return List.copyOf(ordered);
    }

    /**
     * Returns the trimmed name, or for a null or blank name the trimmed session user name, or an
     * empty string if no session is available.
     */
    private static String resolvePlayerName(String playerName) {
        String resolved = playerName == null ? "" : playerName.trim();
        if (!resolved.isBlank()) {
            return resolved;
        }
        Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
        if (minecraft != null && minecraft.getUser() != null) {
            String current = minecraft.getUser().getName();
            return current == null ? "" : current.trim();
        }
        return "";
    }

    /**
     * With a match, the target count is floored at 1; without one, the roster size is used, also
     * floored at 1, so at least one synced player is always needed.
     */
    private static boolean allPlayersSynced(OnlineMatchClient.ActiveMatch activeMatch) {
        int requiredPlayers = activeMatch == null ? 0 : Math.max(1, activeMatch.targetPlayerCount());
        if (requiredPlayers <= 0) {
            requiredPlayers = Math.max(1, latestKnownPlayerNames.size());
        }
        return latestSyncedPlayerCount >= requiredPlayers;
    }

    /**
     * The host is the first name in the raw player list, compared ignoring case.
     */
    private static boolean isHost(OnlineMatchClient.ActiveMatch activeMatch, String selfPlayerName) {
        return activeMatch != null
                && activeMatch.playerNames() != null
                && !activeMatch.playerNames().isEmpty()
                && resolvePlayerName(selfPlayerName).equalsIgnoreCase(activeMatch.playerNames().get(0));
    }

    private static boolean isOnlineRerollContext(BingoGameData data) {
        return data != null
                && data.activeOnlineMatchId != null
                && !data.activeOnlineMatchId.isBlank()
                && data.rerollsPerPlayer > 0
                && !data.startCountdownActive
                && data.gameStartTick == -1
                && !ClientCasinoState.isDraftPhase();
    }

    /**
     * Looser than isOnlineRerollContext: a running countdown or a set start tick is still allowed
     * during the reroll phase, and a set start tick is also allowed while an online match start is
     * pending.
     */
    private static boolean isOnlineRerollBootstrapContext(BingoGameData data) {
        return data != null
                && data.activeOnlineMatchId != null
                && !data.activeOnlineMatchId.isBlank()
                && data.rerollsPerPlayer > 0
                && !ClientCasinoState.isDraftPhase()
                && (!data.startCountdownActive || ClientCasinoState.isRerollPhase())
                && (data.gameStartTick == -1 || ClientCasinoState.isRerollPhase() || data.pendingOnlineMatchStart);
    }

    private static void publishState(String matchId, OnlineMatchClient.RerollState state) {
        if (matchId == null || matchId.isBlank() || state == null) {
            return;
        }
        publishInFlight = true;
        OnlineMatchClient.publishRerollState(matchId, state).whenComplete((result, error) -> publishInFlight = false);
    }

    private static void clear() {
        latestRerollState = null;
        latestRerollMatchId = "";
        lastStartedAfterRerollMatchId = "";
        publishInFlight = false;
        latestKnownPlayerNames = List.of();
        latestSyncedPlayerCount = 0;
        lastAppliedEventNonce = 0;
    }
}
