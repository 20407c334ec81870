/*
 * Runs a turn-based online draft in which players take turns placing one of up to three rolled
 * choices onto a shared bingo card, and mirrors each state into the local casino screen and the
 * integrated server's card. The host, the first name in the player list, builds the first state
 * and then resolves each pending pick into a new state that it publishes. A player whose turn it
 * is can also apply their own pick through submitPick and publish the result. Runtime snapshots
 * feed applyRuntimeSnapshot, which adopts the received state, updates the UI and rebuilds
 * data.currentCard on the server thread. Once the draft finishes, it syncs the card and may begin
 * the match, once per match id. All paths share static fields: tick, snapshots and picks read and
 * replace one latest state, and publishInFlight holds back the host's publishes until the previous
 * one completes.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.ColorVariantUtil;
import com.obrolio.jamiebingo.bingo.ConfigurableCardGenerator;
import com.obrolio.jamiebingo.bingo.ResolvedSlot;
import com.obrolio.jamiebingo.client.OnlineMatchClient.DraftPendingPick;
import com.obrolio.jamiebingo.client.OnlineMatchClient.DraftState;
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class OnlineSplitDraftManager {
    /**
     * Last draft state received from a runtime snapshot or built locally; tick, submitPick and the
     * readiness queries all work from it.
     */
    private static OnlineMatchClient.DraftState latestDraftState;
    /**
     * Match id that latestDraftState belongs to; when the active match id differs, tick drops the
     * state and resets the per-match markers.
     */
    private static String latestDraftMatchId = "";
    /**
     * Match id whose finished draft has already ended the casino UI, so a repeated finished
     * snapshot does not close it again.
     */
    private static String lastFinalizedDraftMatchId = "";
    /**
     * Match id for which the card was already synced and the match start attempted after the
     * draft, so that step happens once per match.
     */
    private static String lastStartedAfterDraftMatchId = "";
    /**
     * Set while a publish is outstanding and cleared when it completes or fails; tick and the
     * initial publish skip work while it is set, so the host never sends overlapping states.
     */
    private static boolean publishInFlight;
    /**
     * Trimmed, de-duplicated names from the latest active match or runtime snapshot, with the
     * local player appended; used as turn order when no active match is cached and as a fallback
     * player count.
     */
    private static List<String> latestKnownPlayerNames = List.of();
    /**
     * Player count reported by the last runtime snapshot, never below 0; compared with
     * requiredPlayerCount to decide when the draft screen may open.
     */
    private static int latestSyncedPlayerCount = 0;

    private OnlineSplitDraftManager() {
    }

    /**
     * Outside an online draft it wipes all state. Without a cached active match it falls back to
     * the runtime path. Otherwise only the host acts, and only when no publish is outstanding. It
     * publishes a fresh initial state when the current one is missing or unusable, or it resolves
     * the pending pick into the next state. A state with no pending pick leaves nothing to do.
     */
    public static void tick(Minecraft mc, MinecraftServer server, BingoGameData data, String selfPlayerName) {
        if (!isOnlineDraftContext(data)) {
            clear();
            return;
        }

        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (activeMatch == null || activeMatch.matchId() == null || activeMatch.matchId().isBlank()) {
            ensureDraftScreenVisible(mc, data);
            maybePublishInitialStateFromRuntime(server, data, selfPlayerName);
            return;
        }

        // A new match id invalidates everything tied to the previous match, including the finalize
        // and start markers.
        if (!activeMatch.matchId().equals(latestDraftMatchId)) {
            latestDraftState = null;
            latestDraftMatchId = activeMatch.matchId();
            lastFinalizedDraftMatchId = "";
            lastStartedAfterDraftMatchId = "";
            latestKnownPlayerNames = sanitizePlayerNames(activeMatch.playerNames(), selfPlayerName);
            latestSyncedPlayerCount = 0;
        }
        // Refreshed on every tick so players who join after the match id was first seen appear in
        // latestKnownPlayerNames.
        latestKnownPlayerNames = sanitizePlayerNames(activeMatch.playerNames(), selfPlayerName);

        if (!isHost(activeMatch, selfPlayerName) || publishInFlight) {
            return;
        }

        // An unusable state, such as one whose turn order is shorter than the target player count,
        // is replaced rather than advanced; buildInitialState returns null until enough players
        // are listed, so the host keeps waiting.
        if (latestDraftState == null || !isUsableDraftState(latestDraftState, activeMatch, selfPlayerName)) {
            DraftState initialState = buildInitialState(activeMatch, server, data, selfPlayerName);
            if (initialState != null) {
                // Kept as the latest state, so a tick before the next runtime snapshot does not build it again.
                latestDraftState = initialState;
                publishState(activeMatch.matchId(), initialState);
            }
            return;
        }

        OnlineMatchClient.DraftPendingPick pending = latestDraftState.pendingPick();
        // The result is published whether the pick was valid or not; a rejected pick comes back
        // with its pending pick cleared and the same turn index, so the turn stays with the same
        // player.
        if (pending != null && pending.playerName() != null && !pending.playerName().isBlank()) {
            DraftState nextState = applyPendingPick(server, data, latestDraftState);
            publishState(activeMatch.matchId(), nextState);
        }
    }

    /**
     * Adopts a runtime snapshot of the match. Player names and the synced count are always taken
     * from it, then its draft state, if any, replaces latestDraftState and drives the UI and the
     * integrated server's card. A null snapshot counts as no players and no state.
     */
    public static void applyRuntimeSnapshot(Minecraft mc, MinecraftServer server, BingoGameData data, String selfPlayerName, OnlineMatchClient.RuntimeSnapshot snapshot) {
        if (!isOnlineDraftContext(data)) {
            clear();
            return;
        }

        latestKnownPlayerNames = snapshot == null ? List.of() : sanitizeRuntimePlayerNames(snapshot.players(), selfPlayerName);
        latestSyncedPlayerCount = snapshot == null ? 0 : Math.max(0, snapshot.syncedPlayerCount());

        OnlineMatchClient.DraftState draftState = snapshot == null ? null : snapshot.draftState();
        // With no draft yet, the empty draft screen is shown once everyone is synced, and the
        // local player may publish the first state.
        if (draftState == null) {
            ensureDraftScreenVisible(mc, data);
            maybePublishInitialStateFromRuntime(server, data, selfPlayerName);
            return;
        }

        latestDraftState = draftState;
        // The match id comes from saved data here, not from the cached active match, so the
        // finalize and start markers key off data.activeOnlineMatchId.
        latestDraftMatchId = data.activeOnlineMatchId == null ? "" : data.activeOnlineMatchId;
        boolean readyForDraftUi = allPlayersSynced(data);
        int size = Math.max(1, data.size);
        List<ClientCasinoState.VisualSlotPlacement> placements = draftState.slots().stream()
                .map(slot -> new ClientCasinoState.VisualSlotPlacement(
                        slot.x(), slot.y(), slot.id(), slot.name(), slot.category(), slot.rarity(), slot.isQuest()))
                .toList();
        List<ClientCasinoState.VisualSlot> choices = draftState.choices().stream()
                .map(choice -> new ClientCasinoState.VisualSlot(
                        choice.id(), choice.name(), choice.category(), choice.rarity(), choice.isQuest()))
                .toList();

        // Finishing ends the casino state and closes the draft screen only once per match id;
        // later finished snapshots fall through to the card rebuild below.
        if (draftState.finished() && !latestDraftMatchId.equals(lastFinalizedDraftMatchId)) {
            lastFinalizedDraftMatchId = latestDraftMatchId;
            ClientCasinoState.end();
            if (mc != null && ClientMinecraftUtil.getScreen(mc) instanceof CasinoBingoScreen) {
                ClientMinecraftUtil.setScreen(mc, null);
            }
        } else if (!draftState.finished()) {
            String currentTurnPlayer = draftState.currentTurnPlayerName();
            boolean yourTurn = !currentTurnPlayer.isBlank()
                    && currentTurnPlayer.equalsIgnoreCase(resolvePlayerName(selfPlayerName));
            ClientCasinoState.syncOnlineDraftState(size, placements, choices, currentTurnPlayer, yourTurn);
            if (readyForDraftUi && mc != null && !(ClientMinecraftUtil.getScreen(mc) instanceof CasinoBingoScreen)) {
                ClientMinecraftUtil.setScreen(mc, new CasinoBingoScreen());
            }
        }

        // The card is rebuilt on the server thread from the placed slots alone, skipping slots
        // outside the size by size grid, and replaces data.currentCard so the saved card mirrors
        // the draft.
        server.execute(() -> {
            BingoCard card = new BingoCard(size);
            for (OnlineMatchClient.DraftPlacedSlot slot : draftState.slots()) {
                if (slot == null || slot.x() < 0 || slot.y() < 0 || slot.x() >= size || slot.y() >= size) {
                    continue;
                }
                card.setSlot(slot.x(), slot.y(), new BingoSlot(slot.id(), slot.name(), slot.category(), slot.rarity()));
            }
            data.currentCard = card;
            SavedDataUtil.markDirty(data);

            // The start step runs at most once per match, and only after the finalize step above
            // has marked this match.
            if (draftState.finished()
                    && latestDraftMatchId.equals(lastFinalizedDraftMatchId)
                    && !latestDraftMatchId.equals(lastStartedAfterDraftMatchId)) {
                // If a countdown is running or the game already has a start tick, this returns
                // before setting the start marker, so a later finished snapshot checks again.
                if (data.startCountdownActive || data.gameStartTick != -1) {
                    return;
                }
                lastStartedAfterDraftMatchId = latestDraftMatchId;
                for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
                    BroadcastHelper.syncCard(player);
                }
                // With rerolls configured the match is not begun here, though the card has still
                // been synced to every player.
                if (data.rerollsPerPlayer <= 0) {
                    data.beginMatchAfterCasino(server);
                }
            }
        });
    }

    /**
     * An online draft needs a non-blank online match id and casinoMode equal to 2; any other case
     * makes tick and applyRuntimeSnapshot clear all state.
     */
    private static boolean isOnlineDraftContext(BingoGameData data) {
        return data != null
                && data.activeOnlineMatchId != null
                && !data.activeOnlineMatchId.isBlank()
                && data.casinoMode == 2;
    }

    /**
     * The host is the first entry of the raw player list, compared case-insensitively and without
     * trimming either side.
     */
    private static boolean isHost(OnlineMatchClient.ActiveMatch activeMatch, String selfPlayerName) {
        return activeMatch != null
                && activeMatch.playerNames() != null
                && !activeMatch.playerNames().isEmpty()
                && selfPlayerName != null
                && selfPlayerName.equalsIgnoreCase(activeMatch.playerNames().get(0));
    }

    /**
     * Builds turn 0 with the local player as hostPlayerName and the sanitized names as turn order.
     * The fresh card, which replaces data.currentCard, is made before the checks, so even a null
     * result leaves the saved card empty. Example: listed Ann and Bob, self Cy, target 3 gives
     * order [Ann, Bob, Cy], which passes.
     */
    private static DraftState buildInitialState(OnlineMatchClient.ActiveMatch activeMatch, MinecraftServer server, BingoGameData data, String selfPlayerName) {
        BingoCard card = createFreshDraftCard(data);
        List<String> turnOrder = sanitizePlayerNames(activeMatch == null ? null : activeMatch.playerNames(), selfPlayerName);
        String resolvedSelf = resolvePlayerName(selfPlayerName);
        int requiredPlayers = activeMatch == null ? 0 : Math.max(1, activeMatch.targetPlayerCount());
        if (resolvedSelf.isBlank() || turnOrder.isEmpty() || turnOrder.size() < requiredPlayers) {
            return null;
        }
        return new DraftState(
                true,
                false,
                resolvedSelf,
                turnOrder,
                0,
                generateChoices(server, data, card, 0),
                List.of(),
                null
        );
    }

    /**
     * Resolves state.pendingPick into the next state. The card starts from data.currentCard when
     * its size matches, and every placed slot is written over it, so the fullness check sees all
     * the draft's placements.
     */
    private static DraftState applyPendingPick(MinecraftServer server, BingoGameData data, DraftState state) {
        BingoCard card = ensureCard(data);
        for (OnlineMatchClient.DraftPlacedSlot slot : state.slots()) {
            if (slot == null || slot.x() < 0 || slot.y() < 0 || slot.x() >= card.getSize() || slot.y() >= card.getSize()) {
                continue;
            }
            card.setSlot(slot.x(), slot.y(), new BingoSlot(slot.id(), slot.name(), slot.category(), slot.rarity()));
        }

        OnlineMatchClient.DraftPendingPick pending = state.pendingPick();
        List<OnlineMatchClient.DraftChoice> currentChoices = state.choices() == null ? List.of() : state.choices();
        // A pick is rejected when its choice index or cell is out of range, the picker is not the
        // current turn player, or the cell already holds a placed slot; the same state then comes
        // back with only the pending pick cleared.
        if (pending == null || pending.choiceIndex() < 0 || pending.choiceIndex() >= currentChoices.size()
                || pending.x() < 0 || pending.y() < 0 || pending.x() >= card.getSize() || pending.y() >= card.getSize()
                || !isPendingPickFromCurrentTurn(pending, state)
                || isOccupied(pending.x(), pending.y(), state)) {
            return new DraftState(state.active(), state.finished(), state.hostPlayerName(), state.turnOrder(), state.turnIndex(), state.choices(), state.slots(), null);
        }

        OnlineMatchClient.DraftChoice chosen = currentChoices.get(pending.choiceIndex());
        card.setSlot(pending.x(), pending.y(), new BingoSlot(chosen.id(), chosen.name(), chosen.category(), chosen.rarity()));

        List<OnlineMatchClient.DraftPlacedSlot> nextSlots = new ArrayList<>(state.slots());
        nextSlots.add(new OnlineMatchClient.DraftPlacedSlot(
                pending.x(),
                pending.y(),
                chosen.id(),
                chosen.name(),
                chosen.category(),
                chosen.rarity(),
                chosen.isQuest()
        ));

        // The draft finishes when no cell is null. Otherwise the turn passes on cyclically: with
        // three players, turnIndex 2 becomes (2+1)%3 = 0, and a negative index counts as 0, giving
        // 1.
        boolean finished = isCardFull(card);
        int nextTurnIndex = state.turnOrder().isEmpty()
                ? 0
                : (Math.max(0, state.turnIndex()) + 1) % state.turnOrder().size();
        // Next choices are seeded with the new placed count, so the same draft position always
        // rolls the same options; a finished draft offers none.
        List<OnlineMatchClient.DraftChoice> nextChoices = finished
                ? List.of()
                : generateChoices(server, data, card, nextSlots.size());
        return new DraftState(
                !finished,
                finished,
                state.hostPlayerName(),
                state.turnOrder(),
                nextTurnIndex,
                nextChoices,
                List.copyOf(nextSlots),
                null
        );
    }

    /**
     * Both names are trimmed before a case-insensitive compare; a blank turn player or picker
     * never matches.
     */
    private static boolean isPendingPickFromCurrentTurn(OnlineMatchClient.DraftPendingPick pending, DraftState state) {
        String turnPlayer = state.currentTurnPlayerName();
        String picker = normalizePlayerName(pending.playerName());
        return turnPlayer != null && !turnPlayer.isBlank() && !picker.isBlank()
                && picker.equalsIgnoreCase(turnPlayer.trim());
    }

    /**
     * Reuses the saved card only when its size equals data.size, taken as at least 1; otherwise a
     * blank card of that size replaces it.
     */
    private static BingoCard ensureCard(BingoGameData data) {
        if (data.currentCard == null || data.currentCard.getSize() != Math.max(1, data.size)) {
            data.currentCard = new BingoCard(Math.max(1, data.size));
        }
        return data.currentCard;
    }

    /**
     * Rolls up to three choices against what is already on the card: usedKeys holds the card's
     * group keys and categoryCounts how often each category appears. Both go to the card generator
     * with the match's difficulty, composition (classic-only when unset), quest percent and
     * blacklist.
     */
    private static List<OnlineMatchClient.DraftChoice> generateChoices(MinecraftServer server, BingoGameData data, BingoCard card, int placedCount) {
        Set<String> usedKeys = buildUsedKeys(card, data);
        Map<String, Integer> categoryCounts = buildCategoryCounts(card);
        Set<String> usedInBatch = new HashSet<>(usedKeys);
        List<OnlineMatchClient.DraftChoice> choices = new ArrayList<>();
        // Choices are seeded from the match, the card seed and the number of placed slots, so a
        // given draft position of a match always rolls the same three options for every player,
        // and another match other ones. Example: placedCount 3 gives 31*3+17 = 110, which is XORed
        // with the seeds' hashes; null seeds leave just 110.
        long seed = (data.activeOnlineCardSeed == null ? 0L : data.activeOnlineCardSeed.hashCode())
                ^ ((long) (data.activeOnlineMatchId == null ? 0 : data.activeOnlineMatchId.hashCode()) << 32)
                ^ (31L * placedCount + 17L);
        Random rng = new Random(seed);

        // A null roll stops the batch early, so fewer than three choices, even none, can come
        // back. Each rolled group key is added to the set given to the next roll, so later rolls
        // in the batch see earlier ones as used.
        for (int i = 0; i < 3; i++) {
            ResolvedSlot rolled = ConfigurableCardGenerator.rollResolvedSlot(
                    data,
                    server,
                    usedInBatch,
                    categoryCounts,
                    data.difficulty,
                    data.composition == null ? CardComposition.CLASSIC_ONLY : data.composition,
                    data.questPercent,
                    data.getBlacklistedSlotIds(),
                    rng
            );
            if (rolled == null) {
                break;
            }
            choices.add(new OnlineMatchClient.DraftChoice(rolled.id, rolled.name, rolled.category, rolled.rarity, rolled.isQuest));
            usedInBatch.add(groupKeyForResolved(rolled, data));
        }

        return List.copyOf(choices);
    }

    /**
     * Counts filled cells per non-blank category; a null card gives an empty map.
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
                if (slot == null) continue;
                String category = slot.getCategory();
                if (category == null || category.isBlank()) continue;
                counts.merge(category, 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Collects the group key of every filled cell, so slots of one group share a key; a null card
     * gives an empty set, and a cell with a blank id adds the empty key.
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
                if (slot == null) continue;
                keys.add(groupKeyForBingoSlot(slot, data));
            }
        }
        return keys;
    }

    /**
     * Quest ids start with "quest.": a known quest maps to its group key, and an unknown one to
     * "quest:" plus the rest, so "quest.x" gives "quest:x". Item ids are grouped by color variant
     * unless itemColorVariantsSeparate is set, in which case the id itself is the key.
     */
    private static String groupKeyForBingoSlot(BingoSlot slot, BingoGameData data) {
        if (slot == null) return "";
        String id = slot.getId();
        if (id == null || id.isBlank()) return "";
        if (id.startsWith("quest.")) {
            QuestDefinition quest = QuestDatabase.getQuestById(id);
            if (quest != null) {
                return ColorVariantUtil.questGroupKey(quest);
            }
            return "quest:" + id.substring("quest.".length());
        }
        boolean separate = data != null && data.itemColorVariantsSeparate;
        return separate ? id : ColorVariantUtil.itemGroupKey(id);
    }

    /**
     * Same key scheme for freshly rolled slots, chosen by the isQuest flag instead of the id
     * prefix, so rolled and placed keys compare alike.
     */
    private static String groupKeyForResolved(ResolvedSlot slot, BingoGameData data) {
        if (slot == null || slot.id == null || slot.id.isBlank()) return "";
        if (slot.isQuest) {
            QuestDefinition quest = QuestDatabase.getQuestById(slot.id);
            if (quest != null) {
                return ColorVariantUtil.questGroupKey(quest);
            }
            return "quest:" + slot.id.substring("quest.".length());
        }
        boolean separate = data != null && data.itemColorVariantsSeparate;
        return separate ? slot.id : ColorVariantUtil.itemGroupKey(slot.id);
    }

    /**
     * A null card is never full; a single empty cell is enough to return false.
     */
    private static boolean isCardFull(BingoCard card) {
        if (card == null) {
            return false;
        }
        int size = card.getSize();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (card.getSlot(x, y) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Ignores a blank match id or a null state. The flag clears in whenComplete, which runs on
     * success and on failure alike, so a failed publish does not block later ones.
     */
    private static void publishState(String matchId, DraftState state) {
        if (matchId == null || matchId.isBlank() || state == null) {
            return;
        }
        publishInFlight = true;
        OnlineMatchClient.publishDraftState(matchId, state).whenComplete((result, error) -> publishInFlight = false);
    }

    /**
     * Lets the local player place a choice on their own turn without waiting for the host. Needs
     * an integrated server and saved data, a running draft with no pick pending, the turn player
     * matching the local user name, a valid choice index and a cell with no placed slot. Bounds of
     * x and y are left to applyPendingPick. Returns true once the new state is applied locally and
     * published.
     */
    public static boolean submitPick(Minecraft mc, int choiceIndex, int x, int y) {
        if (mc == null) {
            return false;
        }
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null) {
            return false;
        }
        BingoGameData data = BingoGameData.get(server);
        if (data == null) {
            return false;
        }
        // The match id falls back to the saved online match id when no active match is cached.
        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        String matchId = activeMatch == null ? "" : activeMatch.matchId();
        if (matchId.isBlank()) {
            if (data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
                return false;
            }
            matchId = data.activeOnlineMatchId;
        }
        if (latestDraftState == null || latestDraftState.finished() || latestDraftState.pendingPick() != null) {
            return false;
        }
        String selfPlayerName = resolvePlayerName(null);
        String turnPlayerName = latestDraftState.currentTurnPlayerName();
        if (turnPlayerName.isBlank() || selfPlayerName.isBlank() || !turnPlayerName.equalsIgnoreCase(selfPlayerName)) {
            return false;
        }
        if (choiceIndex < 0 || choiceIndex >= latestDraftState.choices().size()) {
            return false;
        }
        if (isOccupied(x, y, latestDraftState)) {
            return false;
        }
        // The new state becomes latestDraftState before publishing, so a second submit is checked
        // against it at once.
        DraftState nextState = applyPick(server, data, latestDraftState, choiceIndex, x, y);
        latestDraftState = nextState;
        applyLocalDraftState(mc, server, data, selfPlayerName, nextState);
        publishState(matchId, nextState);
        return true;
    }

    /**
     * Wraps the pick as a pending pick from the local player so it passes through the same
     * validation and turn advance as a host-resolved pick.
     */
    private static DraftState applyPick(MinecraftServer server, BingoGameData data, DraftState state, int choiceIndex, int x, int y) {
        DraftPendingPick pendingPick = new DraftPendingPick(resolvePlayerName(null), choiceIndex, x, y);
        return applyPendingPick(server, data, new DraftState(
                state.active(),
                state.finished(),
                state.hostPlayerName(),
                state.turnOrder(),
                state.turnIndex(),
                state.choices(),
                state.slots(),
                pendingPick
        ));
    }

    /**
     * A cell counts as occupied only through the state's placed slots, not through
     * data.currentCard.
     */
    private static boolean isOccupied(int x, int y, DraftState state) {
        if (state == null || state.slots() == null) {
            return false;
        }
        for (OnlineMatchClient.DraftPlacedSlot slot : state.slots()) {
            if (slot != null && slot.x() == x && slot.y() == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * A finished state is always usable, so the host never rebuilds it. An unfinished one needs a
     * turn order that, with the local player appended, reaches the target count, plus a non-blank
     * current turn player and at least one choice; with no active match the required count is 0.
     */
    private static boolean isUsableDraftState(DraftState state, OnlineMatchClient.ActiveMatch activeMatch, String selfPlayerName) {
        if (state == null) {
            return false;
        }
        if (state.finished()) {
            return true;
        }
        List<String> turnOrder = sanitizePlayerNames(state.turnOrder(), selfPlayerName);
        int requiredPlayers = activeMatch == null ? 0 : Math.max(1, activeMatch.targetPlayerCount());
        if (turnOrder.size() < requiredPlayers) {
            return false;
        }
        if (state.currentTurnPlayerName() == null || state.currentTurnPlayerName().isBlank()) {
            return false;
        }
        return state.choices() != null && !state.choices().isEmpty();
    }

    /**
     * Fallback for when there is no cached active match or no draft state yet. Using the known
     * names, the local player publishes turn 0 only if listed first, and only once both the synced
     * count and the name count reach requiredPlayerCount. It skips while a publish is in flight or
     * when no online match id is saved.
     */
    private static void maybePublishInitialStateFromRuntime(MinecraftServer server, BingoGameData data, String selfPlayerName) {
        if (publishInFlight || data == null) {
            return;
        }
        String matchId = data.activeOnlineMatchId == null ? "" : data.activeOnlineMatchId;
        if (matchId.isBlank()) {
            return;
        }
        List<String> turnOrder = sanitizePlayerNames(latestKnownPlayerNames, selfPlayerName);
        String resolvedSelf = resolvePlayerName(selfPlayerName);
        if (resolvedSelf.isBlank() || turnOrder.isEmpty()) {
            return;
        }
        int requiredPlayers = requiredPlayerCount(data);
        if (latestSyncedPlayerCount < requiredPlayers || turnOrder.size() < requiredPlayers) {
            return;
        }
        if (!resolvedSelf.equalsIgnoreCase(turnOrder.get(0))) {
            return;
        }
        DraftState initialState = buildInitialState(turnOrder, server, data, resolvedSelf);
        if (initialState != null) {
            latestDraftState = initialState;
            latestDraftMatchId = matchId;
            publishState(matchId, initialState);
        }
    }

    /**
     * Before any draft state exists, shows the casino screen with an empty board, no choices and
     * no turn player, but only once every player is synced.
     */
    private static void ensureDraftScreenVisible(Minecraft mc, BingoGameData data) {
        if (mc == null || data == null || !allPlayersSynced(data)) {
            return;
        }
        int size = Math.max(1, data.size);
        ClientCasinoState.syncOnlineDraftState(size, List.of(), List.of(), "", false);
        if (!(ClientMinecraftUtil.getScreen(mc) instanceof CasinoBingoScreen)) {
            ClientMinecraftUtil.setScreen(mc, new CasinoBingoScreen());
        }
    }

    /**
     * Mirrors a locally produced state as applyRuntimeSnapshot does for an unfinished one, but
     * opens the screen without waiting for sync and has no finishing step; the card rebuild is
     * skipped when there is no server.
     */
    private static void applyLocalDraftState(
            Minecraft mc,
            MinecraftServer server,
            BingoGameData data,
            String selfPlayerName,
            OnlineMatchClient.DraftState draftState
    ) {
        if (draftState == null || data == null) {
            return;
        }
        int size = Math.max(1, data.size);
        List<ClientCasinoState.VisualSlotPlacement> placements = draftState.slots().stream()
                .map(slot -> new ClientCasinoState.VisualSlotPlacement(
                        slot.x(), slot.y(), slot.id(), slot.name(), slot.category(), slot.rarity(), slot.isQuest()))
                .toList();
        List<ClientCasinoState.VisualSlot> choices = draftState.choices().stream()
                .map(choice -> new ClientCasinoState.VisualSlot(
                        choice.id(), choice.name(), choice.category(), choice.rarity(), choice.isQuest()))
                .toList();
        String currentTurnPlayer = draftState.currentTurnPlayerName();
        boolean yourTurn = !currentTurnPlayer.isBlank()
                && currentTurnPlayer.equalsIgnoreCase(resolvePlayerName(selfPlayerName));
        ClientCasinoState.syncOnlineDraftState(size, placements, choices, currentTurnPlayer, yourTurn);
        if (mc != null && !(ClientMinecraftUtil.getScreen(mc) instanceof CasinoBingoScreen)) {
            ClientMinecraftUtil.setScreen(mc, new CasinoBingoScreen());
        }
        if (server == null) {
            return;
        }
        server.execute(() -> {
            BingoCard card = new BingoCard(size);
            for (OnlineMatchClient.DraftPlacedSlot slot : draftState.slots()) {
                if (slot == null || slot.x() < 0 || slot.y() < 0 || slot.x() >= size || slot.y() >= size) {
                    continue;
                }
                card.setSlot(slot.x(), slot.y(), new BingoSlot(slot.id(), slot.name(), slot.category(), slot.rarity()));
            }
            data.currentCard = card;
            SavedDataUtil.markDirty(data);
        });
    }

    /**
     * Same as the match-based overload but without the target-count check, which the caller has
     * already made; the card reset again comes before the checks.
     */
    private static DraftState buildInitialState(List<String> turnOrder, MinecraftServer server, BingoGameData data, String selfPlayerName) {
        BingoCard card = createFreshDraftCard(data);
        List<String> sanitizedTurnOrder = sanitizePlayerNames(turnOrder, selfPlayerName);
        String resolvedSelf = resolvePlayerName(selfPlayerName);
        if (resolvedSelf.isBlank() || sanitizedTurnOrder.isEmpty()) {
            return null;
        }
        return new DraftState(
                true,
                false,
                resolvedSelf,
                sanitizedTurnOrder,
                0,
                generateChoices(server, data, card, 0),
                List.of(),
                null
        );
    }

    /**
     * Trims names, drops blanks and case-sensitive duplicates, keeps first-seen order and appends
     * the fallback if missing. For example, [" Ann", "Bob", "Ann"] with fallback "Cy" gives [Ann,
     * Bob, Cy]. The result is unmodifiable.
     */
    private static List<String> sanitizePlayerNames(List<String> playerNames, String fallbackSelfPlayerName) {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        if (playerNames != null) {
            for (String name : playerNames) {
                String normalized = normalizePlayerName(name);
                if (!normalized.isBlank()) {
                    ordered.add(normalized);
                }
            }
        }
        String fallback = normalizePlayerName(fallbackSelfPlayerName);
        if (!fallback.isBlank()) {
            ordered.add(fallback);
        }
        return List.copyOf(ordered);
    }

    /**
     * Same rules for runtime player entries, with null entries skipped.
     */
    private static List<String> sanitizeRuntimePlayerNames(List<OnlineMatchClient.RuntimePlayerState> players, String fallbackSelfPlayerName) {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        if (players != null) {
            for (OnlineMatchClient.RuntimePlayerState player : players) {
                if (player == null) {
                    continue;
                }
                String normalized = normalizePlayerName(player.playerName());
                if (!normalized.isBlank()) {
                    ordered.add(normalized);
                }
            }
        }
        String fallback = normalizePlayerName(fallbackSelfPlayerName);
        if (!fallback.isBlank()) {
            ordered.add(fallback);
        }
        return List.copyOf(ordered);
    }

    /**
     * Returns the first non-blank of: the trimmed preferred name, the local user's name, or the
     * first name of the cached active match; otherwise empty.
     */
    private static String resolvePlayerName(String preferred) {
        String normalizedPreferred = normalizePlayerName(preferred);
        if (!normalizedPreferred.isBlank()) {
            return normalizedPreferred;
        }
        String localUser = normalizePlayerName(ClientMinecraftUtil.getMinecraft() != null && ClientMinecraftUtil.getMinecraft().getUser() != null
                ? ClientMinecraftUtil.getMinecraft().getUser().getName()
                : "");
        if (!localUser.isBlank()) {
            return localUser;
        }
        String cached = normalizePlayerName(OnlineMatchClient.cachedSnapshot().activeMatch() == null
                ? null
                : OnlineMatchClient.cachedSnapshot().activeMatch().playerNames().stream().findFirst().orElse(""));
        return cached.isBlank() ? "" : cached;
    }

    /**
     * Replaces data.currentCard with an empty card of data.size, at least 1, or of size 5 when
     * there is no data.
     */
    private static BingoCard createFreshDraftCard(BingoGameData data) {
        BingoCard card = new BingoCard(Math.max(1, data == null ? 5 : data.size));
        if (data != null) {
            data.currentCard = card;
        }
        return card;
    }

    private static String normalizePlayerName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * Resets the per-match state; lastFinalizedDraftMatchId is kept, so a match already finalized
     * stays finalized after a clear.
     */
    public static void clear() {
        latestDraftState = null;
        latestDraftMatchId = "";
        publishInFlight = false;
        lastStartedAfterDraftMatchId = "";
        latestKnownPlayerNames = List.of();
        latestSyncedPlayerCount = 0;
    }

    public static int syncedPlayerCount() {
        return latestSyncedPlayerCount;
    }

    /**
     * With no data passed, this is the cached match's target count, or else the known-name count,
     * at least 1.
     */
    public static int expectedPlayerCount() {
        return requiredPlayerCount(null);
    }

    /**
     * True once the last snapshot's synced count reaches the required count; with no match and no
     * known names that count is 1.
     */
    public static boolean allPlayersSynced(BingoGameData data) {
        return latestSyncedPlayerCount >= requiredPlayerCount(data);
    }

    /**
     * True only while an unfinished, usable state offers choices, judged against the cached active
     * match and the local player.
     */
    public static boolean hasDraftChoicesReady() {
        return latestDraftState != null
                && !latestDraftState.finished()
                && latestDraftState.choices() != null
                && !latestDraftState.choices().isEmpty()
                && isUsableDraftState(latestDraftState, OnlineMatchClient.cachedSnapshot().activeMatch(), resolvePlayerName(null));
    }

    public static boolean isDraftFinished() {
        return latestDraftState != null && latestDraftState.finished();
    }

    /**
     * The cached match's target count wins when positive; otherwise the number of known names, at
     * least 1. For example, no match and names [Ann, Bob] give 2.
     */
    private static int requiredPlayerCount(BingoGameData data) {
        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (activeMatch != null && activeMatch.targetPlayerCount() > 0) {
            return activeMatch.targetPlayerCount();
        }
        return Math.max(1, latestKnownPlayerNames.size());
    }
}
