package com.obrolio.jamiebingo.quest;

import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.cardswap.CardSwapManager;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.data.PlaySettingsEvents;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.dropslots.DropQuestTracker;
import com.obrolio.jamiebingo.dropslots.DropSlotEligibility;
import com.obrolio.jamiebingo.dropslots.DropSlotsManager;
import com.obrolio.jamiebingo.quest.custom.CustomQuestEvents;
import com.obrolio.jamiebingo.quest.custom.CustomQuestRegistry;
import com.obrolio.jamiebingo.quest.custom.CustomQuestSpec;
import com.obrolio.jamiebingo.unique.UniqueModeManager;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityTickUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

/**
 * Quest progress of each player during a game, and quest completion. Progress counts in the
 * quest's raw units (hundredths of a block for the distance quests, DropQuestProgress.display);
 * a quest completes when its progress reaches its maximum in those units.
 */
public final class QuestTracker {
    /** Player to quest id to progress. */
    private static final Map<UUID, Map<String, Integer>> PROGRESS = new HashMap<>();
    /** Player to quest id to the requirement keys of an obtain list already met. */
    private static final Map<UUID, Map<String, Set<String>>> REQUIREMENTS = new HashMap<>();
    /** Player to quest id to the part of a unit added beyond the progress's whole units. */
    private static final Map<UUID, Map<String, Double>> FRACTIONS = new HashMap<>();

    private QuestTracker() {}

    public static synchronized int getProgress(ServerPlayer player, String questId) {
        // Drop Slots keeps progress per tile (DropQuestTracker.raw).
        if (DropQuestTracker.inMode(player)) return DropQuestTracker.raw(player, questId);
        return getRawPlayerProgressForQuest(player, questId);
    }

    /** The player's own progress, whatever the mode. */
    public static synchronized int getRawPlayerProgressForQuest(ServerPlayer player, String questId) {
        return PROGRESS.getOrDefault(EntityUtil.getUUID(player), Map.of()).getOrDefault(questId, 0);
    }

    /**
     * Sets the progress (at least 0) while the player's quests count, and sends it to the player's
     * client when it changed; completion is the caller's.
     */
    public static synchronized void setProgress(ServerPlayer player, String questId, int value) {
        if (!QuestEvents.isQuestActive(player)) return;
        // In Drop Slots the player's tile of the quest counts too; the player's own value stays
        // for the quests read whatever the tile (levels, obtain 64, the bundle).
        if (DropQuestTracker.inMode(player)) DropQuestTracker.set(player, questId, value);
        Integer old = PROGRESS.computeIfAbsent(EntityUtil.getUUID(player), id -> new HashMap<>()).put(questId, Math.max(0, value));
        // The player's card shows the progress.
        if (old == null || old != Math.max(0, value)) BroadcastHelper.syncProgress(player);
    }

    /** Adds to the progress, capped at max, and completes the quest when it reaches max. */
    public static void addProgress(ServerPlayer player, String questId, int amount, int max) {
        if (!QuestEvents.isQuestActive(player)) return;
        int before = getProgress(player, questId);
        int value = Math.min(max, before + Math.max(0, amount));
        setProgress(player, questId, value);
        if (value >= max && before < max) complete(player, questId);
    }

    /** Adds an amount that may hold part of a unit: the part is kept and counts with the next amount. */
    public static void addProgress(ServerPlayer player, String questId, double amount, int max) {
        if (!QuestEvents.isQuestActive(player)) return;
        int whole;
        synchronized (QuestTracker.class) {
            Map<String, Double> fractions = FRACTIONS.computeIfAbsent(EntityUtil.getUUID(player), id -> new HashMap<>());
            double total = fractions.getOrDefault(questId, 0D) + amount;
            whole = (int) Math.floor(total);
            fractions.put(questId, total - whole);
        }
        addProgress(player, questId, whole, max);
    }

    /**
     * Records the requirement keys of an obtain-list quest the player has met (they are kept for
     * the game). Progress is the number of keys met; the quest completes at its maximum.
     */
    public static void recordObtainedRequirements(ServerPlayer player, String questId, Collection<String> keys) {
        if (!QuestEvents.isQuestActive(player) || keys == null) return;
        if (DropQuestTracker.inMode(player)) {
            // The keys count for the player's tile of the quest; the team's keys may complete it.
            if (DropQuestTracker.record(player, questId, keys, false)) DropQuestTracker.check(player, questId);
            return;
        }
        int met;
        synchronized (QuestTracker.class) {
            Set<String> held = REQUIREMENTS.computeIfAbsent(EntityUtil.getUUID(player), id -> new HashMap<>())
                    .computeIfAbsent(questId, id -> new LinkedHashSet<>());
            if (!held.addAll(keys)) return;
            met = held.size();
        }
        setProgress(player, questId, met);
        Integer max = getQuestMax(questId);
        if (max != null && max > 0 && met >= max) complete(player, questId);
    }

    /**
     * Completes the quest for the player: the slot is marked completed for their team when it is
     * on the active card. Custom quests built on this quest as a template advance by one.
     */
    public static void complete(ServerPlayer player, String questId) {
        if (questId == null || !QuestEvents.isQuestActive(player)) return;
        completeGoal(player, questId, false, 0);
        CustomQuestEvents.onBuiltinProgress(player, questId, 1);
    }

    /**
     * Every 10 ticks of a participant in play who is not eliminated, each item the player holds
     * completes its goal (completeGoal), in the count held. Starter kit items are given, not found:
     * only what is held beyond the kits the player was given counts.
     */
    public static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player) || EntityTickUtil.getTickCount(player) % 10 != 0
                || !QuestEvents.isQuestActive(player)) return;
        BingoGameData data = BingoGameData.get(EntityServerUtil.getServer(player));
        if (data.isPlayerEliminated(EntityUtil.getUUID(player))) return;
        PlaySettingsEvents.foundItems(player).forEach((itemId, found) -> completeGoal(player, itemId, true, found));
    }

    /**
     * Completes a quest, or an item the player holds in that count, the way the mode takes it: a
     * Card Swap prep token (items go into the builder instead), a Drop Slots tile, a Unique first
     * discovery; otherwise the card slot of the player's team, for an item once the held count
     * reaches the slot's count.
     */
    private static void completeGoal(ServerPlayer player, String id, boolean item, int held) {
        MinecraftServer server = EntityServerUtil.getServer(player);
        BingoGameData data = BingoGameData.get(server);
        UUID team = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
        if (data.cardSwapPrepActive) {
            // During Card Swap prep a completed quest gives its token instead of completing a slot,
            // when the game's composition has quests (as the prep chat tells the players).
            if (!item && data.composition != null && data.composition != CardComposition.CLASSIC_ONLY)
                CardSwapManager.grantQuestToken(player, id);
        } else if (data.winCondition == WinCondition.DROP_SLOTS) {
            // A goal completed in Drop Slots clears its tile instead of a card slot.
            if (!item) DropSlotEligibility.observedComplete(player, id);
            if (team != null) DropSlotsManager.complete(server, data, team, EntityUtil.getUUID(player), id);
        } else if (data.winCondition == WinCondition.UNIQUE) {
            if (item) UniqueModeManager.tryAwardItem(player, id, ItemLookupUtil.stack(id));
            else UniqueModeManager.tryAwardQuest(player, id);
        } else {
            BingoSlot slot = BingoGameData.findSlot(data.getActiveCardForTeam(team), id);
            if (!item || slot != null && held >= slot.getRequiredCount()) data.markCompleted(EntityUtil.getUUID(player), id);
        }
    }

    /**
     * The progress at which the quest completes, in display units: a custom quest's rule maximum,
     * the quest list's "max", else the size of its obtain list, else 1. Null for an unknown quest.
     */
    public static Integer getQuestMax(String questId) {
        CustomQuestSpec custom = CustomQuestRegistry.get(questId);
        if (custom != null) return CustomQuestEvents.progressMaximum(custom);
        QuestDefinition quest = QuestDatabase.getQuestById(questId);
        if (quest == null) return null;
        if (quest.max != null) return quest.max;
        ObtainListQuestRegistry.Definition list = ObtainListQuestRegistry.get(questId);
        return list == null ? 1 : list.requirements().size();
    }

    /** A team's progress on the quest of a Drop Slots tile. */
    public static int getTeamProgress(MinecraftServer server, UUID team, String questId) {
        return DropQuestTracker.teamProgress(server, team, questId);
    }

    /** Forgets all quest progress for a new game, the per-event state of custom quests included. */
    public static void resetForGame(Collection<ServerPlayer> players) {
        synchronized (QuestTracker.class) {
            PROGRESS.clear();
            REQUIREMENTS.clear();
            FRACTIONS.clear();
        }
        CustomQuestEvents.resetForGame();
        DropSlotEligibility.clear();
    }

    /** Forgets the player's progress on one quest. */
    static synchronized void forget(ServerPlayer player, String questId) {
        UUID id = EntityUtil.getUUID(player);
        PROGRESS.getOrDefault(id, new HashMap<>()).remove(questId);
        REQUIREMENTS.getOrDefault(id, new HashMap<>()).remove(questId);
        FRACTIONS.getOrDefault(id, new HashMap<>()).remove(questId);
    }
}
