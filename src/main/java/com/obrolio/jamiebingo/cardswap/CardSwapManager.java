/*
 * Runs the Card Swap mode. In a timed prep phase each team fills a builder grid with items and
 * quest tokens. A swap then gives each team another team's card, or its own card when at most one
 * player is online, and play starts after world regeneration. startPrep turns prep on.
 * beginPrepTimerAfterWorldEntry arms the deadline once participants reach the prep world, and the
 * tick handler refreshes previews each second until finalizePrep runs. finalizePrep assigns the
 * cards and finishPrepAndQueuePlay queues regeneration, after which startPlayAfterRegen starts the
 * match. Two static maps hold live builder snapshots per team and tokens held back for dead
 * players, and startPrep clears both.
 */
package com.obrolio.jamiebingo.cardswap;

import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.SlotResolver;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.casino.CasinoModeManager;
import com.obrolio.jamiebingo.casino.CasinoTickScheduler;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.data.TeamScoreData;
import com.obrolio.jamiebingo.item.PlayerTrackerHandler;
import com.obrolio.jamiebingo.menu.CardSwapBuilderMenu;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketSyncCard;
import com.obrolio.jamiebingo.network.PacketSyncGameTimer;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.quest.icon.QuestIconData;
import com.obrolio.jamiebingo.quest.icon.QuestIconProvider;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.ItemLookupUtil;
import com.obrolio.jamiebingo.util.ItemStackComponentUtil;
import com.obrolio.jamiebingo.util.ItemStackUtil;
import com.obrolio.jamiebingo.util.NbtOpsUtil;
import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.PlayerInventoryUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.util.ServerLevelUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerTickUtil;
import com.obrolio.jamiebingo.world.CardSwapWaitingRoomManager;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registered on the Forge event bus so the static onServerTick and onPlayerRespawn handlers
 * receive events; all state lives in static fields or saved data, and the private constructor
 * prevents instances.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class CardSwapManager {
    /**
     * Custom-data key holding a token's quest id; slotIdFromStack reads it before any item id, so
     * a token counts as its quest rather than as the item it looks like.
     */
    public static final String TOKEN_SLOT_ID = "JamieBingoCardSwapSlotId";
    /**
     * Boolean custom-data flag set on every token; questTokenQuestId requires it, while
     * slotIdFromStack only looks at the slot id key.
     */
    private static final String TOKEN_MARKER = "JamieBingoCardSwapToken";

    /**
     * Per-team copy of the builder grid as last passed to updateLiveBuilderSnapshot;
     * buildCardForTeam uses it when the team's saved chest yields no placed slots.
     */
    private static final Map<UUID, List<ItemStack>> LIVE_BUILDER_SNAPSHOT_BY_TEAM = new HashMap<>();
    /**
     * Quest ids whose tokens were earned while dead or from death quests, keyed by player id and
     * handed out after respawn.
     */
    private static final Map<UUID, List<String>> PENDING_DEATH_TOKENS_BY_PLAYER = new HashMap<>();

    private CardSwapManager() {
    }

    /**
     * Null-safe check, so callers may pass whatever BingoGameData.get returned.
     */
    public static boolean isPrepActive(BingoGameData data) {
        return data != null && data.cardSwapPrepActive;
    }

    /**
     * Returns false and changes nothing if a game is active, a start countdown is running, or
     * world regeneration is running or queued.
     */
    public static boolean startPrep(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null
                || data.active
                || data.startCountdownActive
                || data.worldRegenInProgress
                || data.worldRegenQueued) {
            return false;
        }

        // The win condition is set first, then the mode's conflict rules are applied to the rest
        // of the settings.
        data.winCondition = WinCondition.CARD_SWAP;
        data.applyCardSwapConflictRules();

        // Marking the game active during prep makes a second startPrep call fail the guard above.
        data.active = true;
        data.cardSwapPrepActive = true;
        // Clamped to 1..60 minutes, e.g. 0 becomes 1 and 90 becomes 60.
        data.cardSwapPrepMinutes = Math.max(1, Math.min(60, data.cardSwapPrepMinutes));
        // An end tick of -1 leaves the timer unarmed; onServerTick ignores prep until
        // beginPrepTimerAfterWorldEntry sets a positive value.
        data.cardSwapPrepEndTick = -1;
        data.cardSwapPlayStarted = false;
        data.cardSwapPrepSpawnSet = false;
        data.cardSwapPrepSpawnX = 0;
        data.cardSwapPrepSpawnY = 0;
        data.cardSwapPrepSpawnZ = 0;
        data.gameStartTick = -1;
        // Empty placeholder card with side clamped to 1..10; preview updates replace it once teams
        // build.
        data.currentCard = new BingoCard(Math.max(1, Math.min(10, data.size)));
        data.resetProgressForNewCard();
        data.resetSkillTree();
        data.clearCardSwapRuntime();
        // Snapshots and held tokens from an earlier game are dropped together with the saved
        // builder chests.
        LIVE_BUILDER_SNAPSHOT_BY_TEAM.clear();
        PENDING_DEATH_TOKENS_BY_PLAYER.clear();
        CardSwapData.get(server).clearAll();

        QuestTracker.resetForGame(ServerPlayerListUtil.getPlayers(server));

        data.initializeParticipants(server);
        resetMatchScores(server);
        broadcastPrepInstructions(server, data);
        BroadcastHelper.broadcastFullSync();
        // Clears inventories and starts the countdown or finalizes the start; the prep timer
        // itself is armed separately by beginPrepTimerAfterWorldEntry.
        startPrepWorld(server, data);
        SavedDataUtil.markDirty(data);
        return true;
    }

    /**
     * Arms the countdown only once, because a positive end tick makes later calls return. If any
     * participant is not yet in their target overworld, it retries next tick. The target is a
     * per-player overworld when separate dimensions are enabled. The first non-null participant's
     * block position becomes the stored prep spawn.
     */
    public static void beginPrepTimerAfterWorldEntry(MinecraftServer server, BingoGameData data) {
        if (server == null || !isPrepActive(data) || data.cardSwapPrepEndTick > 0) return;

        WorldRegenerationManager.ensureSeparateLevelsLoaded(server, data);
        ServerPlayer spawnAnchor = null;
        for (ServerPlayer player : data.getParticipantPlayers(server)) {
            ServerLevel target = SeparateDimensionManager.enabled(data)
                    ? SeparateDimensionManager.overworldFor(server, data, player)
                    : ServerLevelUtil.getOverworld(server);
            // Wait until every participant has arrived in the prep world before starting the timer
            if (player != null && (target == null || player.level() != target)) {
                // The retry fetches BingoGameData afresh rather than reusing this call's
                // reference.
                CasinoTickScheduler.schedule(server, ServerTickUtil.getTickCount(server) + 1, () -> beginPrepTimerAfterWorldEntry(server, BingoGameData.get(server)));
                return;
            }
            if (player != null && spawnAnchor == null) {
                spawnAnchor = player;
            }
        }

        // With no participant found, the spawn fields keep the unset values startPrep wrote.
        if (spawnAnchor != null) {
            BlockPos prepSpawn = spawnAnchor.blockPosition();
            data.cardSwapPrepSpawnSet = true;
            data.cardSwapPrepSpawnX = prepSpawn.getX();
            data.cardSwapPrepSpawnY = prepSpawn.getY();
            data.cardSwapPrepSpawnZ = prepSpawn.getZ();
        }

        // At 20 ticks per second, e.g. 5 minutes gives 300 seconds and an end tick 6000 ticks
        // ahead.
        int totalSeconds = Math.max(1, Math.min(60, data.cardSwapPrepMinutes)) * 60;
        data.cardSwapPrepEndTick = ServerTickUtil.getTickCount(server) + (totalSeconds * 20);
        // The full duration goes out at once, so the HUD shows it before the tick handler's first
        // once-per-second update.
        sendPrepTimerHud(server, totalSeconds);
        SavedDataUtil.markDirty(data);
    }

    private static void startPrepWorld(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null) return;
        data.clearAllPlayerInventories(server);
        data.startCountdownOrFinalize(server);
    }

    private static void broadcastPrepInstructions(MinecraftServer server, BingoGameData data) {
        // Instructions go to everyone on the server, not only participants.
        BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Card Swap prep started. Build a card for another team."));
        BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Open your inventory and press the Card Swap Builder map button, then place items into the top-left card grid."));
        BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Only one copy of each item or quest can be added to your card."));
        BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] The swap starts when prep time ends. For testing, press Start Bingo again to swap now."));
        // Quest lines are sent only when a composition is set and it is not CLASSIC_ONLY.
        if (data != null && data.composition != null && data.composition != CardComposition.CLASSIC_ONLY) {
            BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Quests are enabled: completing any quest during prep gives you a quest item token that you can place into the builder to add that quest."));
            BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Open the Quest Catalogue book button in your inventory to browse and filter every available quest."));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        BingoGameData data = BingoGameData.get(server);
        if (!isPrepActive(data) || data.cardSwapPrepEndTick <= 0) return;

        int now = ServerTickUtil.getTickCount(server);
        // Every 20th tick, each team's preview card is rebuilt from its builder.
        if (now % 20 == 0) {
            updatePreviewCards(server, data);
        }
        // Whole seconds left, rounded down and floored at zero. For example, 30 ticks left gives 1
        // and 19 ticks left gives 0, which finalizes prep on that tick even when it is not a
        // multiple of 20.
        int remaining = Math.max(0, (data.cardSwapPrepEndTick - now) / 20);
        if (now % 20 == 0 && remaining > 0) {
            sendPrepTimerHud(server, remaining);
        }
        if (remaining <= 0) {
            // When finalizePrep finds no active teams it returns without ending prep, so this
            // branch runs again on each later tick.
            finalizePrep(server, data);
        }
    }

    /**
     * During prep each team's preview shows its own build, not yet swapped. currentCard is set to
     * the first team card for general syncs, and the per-player packets then carry each player's
     * team card with animation suppressed.
     */
    private static void updatePreviewCards(MinecraftServer server, BingoGameData data) {
        CardSwapData swapData = CardSwapData.get(server);
        boolean any = false;
        for (TeamData.TeamInfo team : activeCardSwapTeams(server, data)) {
            CardBuild build = buildCardForTeam(swapData, team.id, data.size, data.cardSwapCountStacksEnabled);
            data.setCardSwapTeamCard(team.id, build.card());
            any = true;
        }
        if (any) {
            data.currentCard = data.firstCardSwapCard();
            BroadcastHelper.broadcastFullSync();
            syncCardSwapCards(server, data, true);
        }
    }

    /**
     * Does the work of one updatePreviewCards pass for a single team, and only while prep is
     * active.
     */
    public static void updatePreviewCardForTeam(MinecraftServer server, UUID teamId) {
        if (server == null || teamId == null) return;
        BingoGameData data = BingoGameData.get(server);
        if (!isPrepActive(data)) return;

        CardSwapData swapData = CardSwapData.get(server);
        CardBuild build = buildCardForTeam(swapData, teamId, data.size, data.cardSwapCountStacksEnabled);
        data.setCardSwapTeamCard(teamId, build.card());
        data.currentCard = data.firstCardSwapCard();
        BroadcastHelper.broadcastFullSync();
        syncCardSwapCards(server, data, true);
    }

    /**
     * Keeps one entry per position: non-empty, non-tracker stacks are copied, and every other
     * position becomes an empty stack. This keeps indices lined up with grid cells for
     * buildCardFromStacks. A null list stores an empty list.
     */
    public static void updateLiveBuilderSnapshot(UUID teamId, List<ItemStack> stacks) {
        if (teamId == null) return;
        List<ItemStack> copy = new ArrayList<>();
        if (stacks != null) {
            for (ItemStack stack : stacks) {
                copy.add(isRealStack(stack) && !PlayerTrackerHandler.isPlayerTracker(stack) ? stack.copy() : ItemStackUtil.empty());
            }
        }
        LIVE_BUILDER_SNAPSHOT_BY_TEAM.put(teamId, copy);
    }

    /**
     * Returns without ending prep when there are no active teams. With one or no online players,
     * the team's own build is used for solo testing. If that build placed nothing, the fullest
     * card from any chest or snapshot replaces it. Otherwise each active team receives a card
     * built by another team, as chosen by derangeSources. Both paths end in
     * finishPrepAndQueuePlay.
     */
    public static void finalizePrep(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null || !data.cardSwapPrepActive) return;

        TeamData teamData = TeamData.get(server);
        List<TeamData.TeamInfo> teams = activeCardSwapTeams(server, data);
        if (teams.isEmpty()) return;
        List<ServerPlayer> onlinePlayers = ServerPlayerListUtil.getPlayers(server);
        if (onlinePlayers.size() <= 1) {
            ServerPlayer player = onlinePlayers.isEmpty() ? null : onlinePlayers.get(0);
            // With nobody online the first active team is used; a lone player is given a team if
            // they lack one.
            UUID ownTeam = player == null ? teams.get(0).id : teamData.ensureAssigned(player);

            // Runtime swap state is cleared before the new target-to-source maps and cards are
            // written.
            data.clearCardSwapRuntime();
            CardSwapData swapData = CardSwapData.get(server);
            CardBuild ownBuild = buildCardForTeam(swapData, ownTeam, data.size, data.cardSwapCountStacksEnabled);
            if (ownBuild.placed() <= 0) {
                CardBuild fallback = bestBuiltCardFromAnyChest(swapData, data.size, data.cardSwapCountStacksEnabled);
                if (fallback.placed() > 0) ownBuild = fallback;
            }
            data.setCardSwapTeamCard(ownTeam, ownBuild.card());
            data.cardSwapSourceTeamByTarget.put(ownTeam, ownTeam);
            data.cardSwapSourceNameByTarget.put(ownTeam, "your own team");
            data.currentCard = data.firstCardSwapCard();

            if (player != null) {
                player.sendSystemMessage(ComponentUtil.literal("[Bingo] Singleplayer Card Swap testing: read "
                        + ownBuild.placed() + " slot(s) from your builder."));
            }

            finishPrepAndQueuePlay(server, data);
            return;
        }

        // sources starts as team ids in the same order as teams, and after shuffling sources[i]
        // feeds teams[i]. For example, teams A,B,C might receive B,C,A.
        List<UUID> sources = new ArrayList<>();
        for (TeamData.TeamInfo team : teams) sources.add(team.id);
        derangeSources(sources, teams);

        data.clearCardSwapRuntime();
        CardSwapData swapData = CardSwapData.get(server);
        for (int i = 0; i < teams.size(); i++) {
            UUID targetTeam = teams.get(i).id;
            UUID sourceTeam = sources.get(i);
            CardBuild build = buildCardForTeam(swapData, sourceTeam, data.size, data.cardSwapCountStacksEnabled);
            data.setCardSwapTeamCard(targetTeam, build.card());
            String targetName = teamName(teams.get(i));
            TeamData.TeamInfo sourceInfo = findTeam(teams, sourceTeam);
            String sourceName = teamName(sourceInfo);
            data.cardSwapSourceTeamByTarget.put(targetTeam, sourceTeam);
            data.cardSwapSourceNameByTarget.put(targetTeam, sourceName);
            // Each target team hears who built its card, and the source team hears where its card
            // went.
            sendTeamMessage(server, teams.get(i), "[Bingo] Your team received " + sourceName + "'s card.");
            if (sourceInfo != null) sendTeamMessage(server, sourceInfo, "[Bingo] Your card was sent to " + targetName + ".");
        }

        data.currentCard = data.firstCardSwapCard();
        finishPrepAndQueuePlay(server, data);
    }

    /**
     * Active teams are those of current participants, in participant order without duplicates. A
     * participant with no team is assigned one as a side effect. Ids missing from TeamData's team
     * list are dropped.
     */
    private static List<TeamData.TeamInfo> activeCardSwapTeams(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null) return List.of();
        TeamData teamData = TeamData.get(server);
        Map<UUID, TeamData.TeamInfo> allById = new LinkedHashMap<>();
        for (TeamData.TeamInfo info : teamData.getTeams()) {
            if (info != null && info.id != null) allById.put(info.id, info);
        }

        Set<UUID> activeIds = new LinkedHashSet<>();
        for (ServerPlayer player : data.getParticipantPlayers(server)) {
            if (player == null) continue;
            UUID teamId = teamData.getTeamForPlayer(EntityUtil.getUUID(player));
            if (teamId == null) teamId = teamData.ensureAssigned(player);
            if (teamId != null) activeIds.add(teamId);
        }

        List<TeamData.TeamInfo> result = new ArrayList<>();
        for (UUID teamId : activeIds) {
            TeamData.TeamInfo info = allById.get(teamId);
            if (info != null) result.add(info);
        }
        return result;
    }

    /**
     * Shuffles sources in place up to 64 times, looking for an order where no position holds its
     * own target's id. It relies on sources and targets having the same length and starting in the
     * same order, as finalizePrep builds them.
     */
    private static void derangeSources(List<UUID> sources, List<TeamData.TeamInfo> targets) {
        if (sources == null || targets == null || sources.size() <= 1) return;
        List<UUID> original = new ArrayList<>(sources);
        Random random = new Random();
        for (int attempt = 0; attempt < 64; attempt++) {
            Collections.shuffle(sources, random);
            boolean valid = true;
            for (int i = 0; i < sources.size(); i++) {
                if (sources.get(i).equals(targets.get(i).id)) {
                    valid = false;
                    break;
                }
            }
            if (valid) return;
        }
        // Shuffling found no arrangement without a team getting its own card; rotating by one guarantees it
        sources.clear();
        sources.addAll(original);
        // Rotating by one moves each id one place right, e.g. A,B,C becomes C,A,B, so with
        // distinct ids no position keeps its own.
        Collections.rotate(sources, 1);
    }

    /**
     * Ends prep and hands over to regeneration. Prep flags are cleared, the play-started flag is
     * set, and the game stays inactive until startPlayAfterRegen reactivates it. Progress is reset
     * against the first swapped card.
     */
    private static void finishPrepAndQueuePlay(MinecraftServer server, BingoGameData data) {
        data.cardSwapPrepActive = false;
        data.cardSwapPrepEndTick = -1;
        data.cardSwapPlayStarted = true;

        data.active = false;
        data.currentCard = data.firstCardSwapCard();
        data.resetProgressForNewCard();
        // Synced once prep is off, so clients drop the prep buttons now rather than at play.
        syncCardSwapCards(server, data, true);
        // Open builders close, so nothing is put into a grid that no longer feeds a card.
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player.containerMenu instanceof CardSwapBuilderMenu) player.closeContainer();
        }
        // Prep inventories are cleared and quest progress is reset for everyone online before
        // play.
        data.clearAllPlayerInventories(server);
        QuestTracker.resetForGame(ServerPlayerListUtil.getPlayers(server));

        // Both flags are written before the regeneration is queued, so they are already set when
        // it runs.
        data.worldFreshSeedPrepared = true;
        data.pendingStartAfterWorldRegen = true;
        BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Card Swap prep ended. Regenerating the same seed for play."));
        clearPrepTimerHud(server);
        // Everyone waits in the waiting room until play moves them into their play worlds.
        CardSwapWaitingRoomManager.sendAll(server);
        WorldRegenerationManager.queueRegeneration(server, "card_swap");
        SavedDataUtil.markDirty(data);
    }

    /**
     * Does nothing unless the win condition is still CARD_SWAP and finishPrepAndQueuePlay has set
     * cardSwapPlayStarted. It marks the game active from the current tick, resets scores, and sets
     * up revealed slots and quest locks. Then it puts every online player in survival and hands
     * over to the casino pregame phases. The final card sync passes suppressAnimation false,
     * unlike the syncs during prep.
     */
    public static void startPlayAfterRegen(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null
                || data.winCondition != WinCondition.CARD_SWAP
                || !data.cardSwapPlayStarted) {
            return;
        }

        data.applyCardSwapConflictRules();
        // Runs before participants are initialized, so a lone player is already on the team that
        // holds the card.
        restoreSingleplayerCardTeam(server, data);
        data.active = true;
        data.startCountdownActive = false;
        data.gameStartTick = ServerTickUtil.getTickCount(server);
        data.initializeParticipants(server);
        resetMatchScores(server);
        data.initRevealedSlotsForActiveCards(server);
        data.lockQuestsForAllParticipants();
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player != null) player.setGameMode(GameType.SURVIVAL);
        }
        CasinoModeManager.startPregamePhasesOrFinalize(server, data);
        BroadcastHelper.broadcastFullSync();
        syncCardSwapCards(server, data, false);
        SavedDataUtil.markDirty(data);
    }

    /**
     * Clears team scores, recreates entries for the current teams and broadcasts the result.
     */
    private static void resetMatchScores(MinecraftServer server) {
        if (server == null) return;
        TeamScoreData scores = TeamScoreData.get(server);
        scores.reset();
        scores.ensureTeamsExist(server);
        BroadcastHelper.broadcastTeamScores(server);
    }

    /**
     * Acts only with exactly one online player. If game data names a resume team other than the
     * player's current team, the player is rebound to it, keeping the current team's color.
     */
    private static void restoreSingleplayerCardTeam(MinecraftServer server, BingoGameData data) {
        List<ServerPlayer> players = ServerPlayerListUtil.getPlayers(server);
        if (data == null || players.size() != 1) return;
        ServerPlayer player = players.get(0);
        if (player == null) return;

        UUID cardTeam = data.findSingleplayerResumeTeamId();
        if (cardTeam == null) return;
        TeamData teamData = TeamData.get(server);
        UUID currentTeam = teamData.ensureAssigned(player);
        if (!cardTeam.equals(currentTeam)) {
            teamData.rebindSingleplayer(EntityUtil.getUUID(player), cardTeam, teamData.getColorForTeam(currentTeam), player);
        }
    }

    /**
     * Sends each online player their team's card, falling back to currentCard and then to an empty
     * card of clamped size. Players without a team are assigned one here. The packet carries the
     * current prep flag and whether quests are enabled. Progress is synced only while the game is
     * active.
     */
    private static void syncCardSwapCards(MinecraftServer server, BingoGameData data, boolean suppressAnimation) {
        if (server == null || data == null || data.winCondition != WinCondition.CARD_SWAP) return;
        TeamData teamData = TeamData.get(server);
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player == null) continue;
            UUID playerId = EntityUtil.getUUID(player);
            UUID teamId = teamData.getTeamForPlayer(playerId);
            if (teamId == null) teamId = teamData.ensureAssigned(player);
            BingoCard card = data.getActiveCardForTeam(teamId);
            if (card == null) card = data.currentCard;
            if (card == null) card = new BingoCard(Math.max(1, Math.min(10, data.size)));

            NetworkHandler.send(
                    new PacketSyncCard(card, data.winCondition, data.teamChestEnabled, true, false, true, false, Set.of(), Map.of(), Set.of(), Set.of(), suppressAnimation, data.cardSwapPrepActive, false, data.composition != null && data.composition != CardComposition.CLASSIC_ONLY),
                    PacketDistributor.PLAYER.with(player)
            );
            if (data.active) {
                BroadcastHelper.syncProgress(player);
            }
        }
    }

    /**
     * Gives a token only during prep, and never for a quest in the compete category. Quest ids
     * missing from the database pass the category check and still produce a token.
     */
    public static void grantQuestToken(ServerPlayer player, String questId) {
        if (player == null || questId == null || questId.isBlank()) return;
        MinecraftServer server = EntityServerUtil.getServer(player);
        if (server == null) return;
        BingoGameData data = BingoGameData.get(server);
        if (!isPrepActive(data)) return;

        QuestDatabase.load();
        QuestDefinition definition = QuestDatabase.getQuestById(questId);
        if (definition != null && "compete".equalsIgnoreCase(definition.category)) return;

        // Tokens earned while dying are held until the player respawns
        if (player.isDeadOrDying() || isDeathQuest(definition, questId)) {
            UUID playerId = EntityUtil.getUUID(player);
            // Entries are appended, so completing the same quest twice holds two tokens.
            PENDING_DEATH_TOKENS_BY_PLAYER.computeIfAbsent(playerId, ignored -> new ArrayList<>()).add(questId);
            return;
        }

        deliverQuestToken(player, questId);
    }

    /**
     * Re-checks prep because delivery can happen a tick after respawn, when prep may have ended.
     * In that case nothing is given and the id is not kept. If the inventory cannot take the token
     * it is dropped at the player's feet. The message names the quest, or shows the raw id when
     * there is no name.
     */
    private static void deliverQuestToken(ServerPlayer player, String questId) {
        if (player == null || questId == null || questId.isBlank()) return;
        MinecraftServer server = EntityServerUtil.getServer(player);
        BingoGameData data = server == null ? null : BingoGameData.get(server);
        if (!isPrepActive(data)) return;

        ItemStack stack = createQuestToken(questId);
        if (!PlayerInventoryUtil.addItem(player, stack)) {
            player.drop(stack, false, Prediction.SERVER_ONLY);
        }
        QuestDatabase.load();
        QuestDefinition def = QuestDatabase.getQuestById(questId);
        String displayName = def != null && def.name != null && !def.name.isBlank() ? def.name : questId;
        player.sendSystemMessage(ComponentUtil.literal("[Bingo] Unlocked physical card-swap quest token: " + displayName));
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID playerId = EntityUtil.getUUID(player);
        List<String> pending = PENDING_DEATH_TOKENS_BY_PLAYER.remove(playerId);
        if (pending == null || pending.isEmpty()) return;
        MinecraftServer server = EntityServerUtil.getServer(player);
        if (server == null) return;
        CasinoTickScheduler.schedule(server, ServerTickUtil.getTickCount(server) + 1, () -> {
            ServerPlayer current = ServerPlayerListUtil.getPlayer(server, playerId);
            if (current == null) {
                PENDING_DEATH_TOKENS_BY_PLAYER.put(playerId, new ArrayList<>(pending));
                return;
            }
            for (String questId : pending) deliverQuestToken(current, questId);
        });
    }

    /**
     * A quest counts as a death quest if its category is death, in any case, or if its lower-cased
     * id has a die prefix. This also catches such ids missing from the database.
     */
    private static boolean isDeathQuest(QuestDefinition definition, String questId) {
        if (definition != null && "death".equalsIgnoreCase(definition.category)) return true;
        String id = questId == null ? "" : questId.toLowerCase(Locale.ROOT);
        return id.startsWith("quest.die_")
                || id.startsWith("quest.die_by_")
                || id.startsWith("quest.die_to_");
    }

    /**
     * The token takes the quest's icon, or a fallback item, with its count forced to 1 and an aqua
     * name. Custom data gets the marker and the slot id, so builders read it as the quest and not
     * as the item.
     */
    public static ItemStack createQuestToken(String questId) {
        QuestDatabase.load();
        QuestDefinition def = QuestDatabase.getQuestById(questId);
        String name = def != null && def.name != null && !def.name.isBlank() ? def.name : questId;

        ItemStack stack = questTokenVisualStack(questId);
        if (!isRealStack(stack)) stack = fallbackQuestTokenStack();
        stack.setCount(1);

        Component tokenName = ComponentUtil.literal(name).withStyle(ChatFormatting.AQUA);
        ItemStackComponentUtil.set(stack, DataComponents.CUSTOM_NAME, tokenName);
        ItemStackComponentUtil.setHoverName(stack, tokenName);

        ItemStackComponentUtil.updateCustomData(stack, tag -> {
            NbtUtil.putBoolean(tag, TOKEN_MARKER, true);
            NbtUtil.putString(tag, TOKEN_SLOT_ID, questId);
        });
        return stack;
    }

    /**
     * Tries the main icon, then the corner icon, then the first real rotating icon, then the first
     * real rotating corner icon. Any exception while resolving the icon is swallowed and the
     * fallback is used.
     */
    private static ItemStack questTokenVisualStack(String questId) {
        BingoSlot slot = SlotResolver.resolveSlot(questId);
        if (slot != null) {
            try {
                QuestIconData icon = QuestIconProvider.iconFor(slot);
                if (icon != null) {
                    if (isRealStack(icon.mainIcon)) return icon.mainIcon.copy();
                    if (isRealStack(icon.cornerIcon)) return icon.cornerIcon.copy();
                    if (icon.rotatingIcons != null) {
                        for (ItemStack stack : icon.rotatingIcons) {
                            if (isRealStack(stack)) return stack.copy();
                        }
                    }
                    if (icon.rotatingCornerIcons != null) {
                        for (ItemStack stack : icon.rotatingCornerIcons) {
                            if (isRealStack(stack)) return stack.copy();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return fallbackQuestTokenStack();
    }

    /**
     * Returns the first listed vanilla item that resolves to a real stack, or an empty stack if
     * none do.
     */
    private static ItemStack fallbackQuestTokenStack() {
        for (String id : List.of("minecraft:filled_map", "minecraft:paper", "minecraft:book", "minecraft:stone")) {
            ItemStack stack = ItemLookupUtil.stack(id);
            if (isRealStack(stack)) return stack;
        }
        return ItemStackUtil.empty();
    }

    /**
     * A real stack is non-null and non-empty, and its item id resolves to something other than
     * air.
     */
    private static boolean isRealStack(ItemStack stack) {
        if (stack == null || ItemStackUtil.isEmpty(stack)) return false;
        String id = ItemLookupUtil.id(ItemStackUtil.getItem(stack));
        return id != null && !id.isBlank() && !"minecraft:air".equals(id);
    }

    /**
     * Precedence is the token's slot id first, then the id from the codec-serialized stack, then
     * the registry id, with air mapping to an empty string. Two tokens for one quest therefore
     * share an id, and card builders keep only the first.
     */
    public static String slotIdFromStack(ItemStack stack) {
        if (stack == null || ItemStackUtil.isEmpty(stack)) return "";
        CompoundTag tag = ItemStackComponentUtil.getCustomDataTag(stack);
        String questId = NbtUtil.getString(tag, TOKEN_SLOT_ID, "");
        if (questId != null && !questId.isBlank()) return questId;

        String serializedId = serializedItemId(stack);
        if (serializedId != null && !serializedId.isBlank() && !"minecraft:air".equals(serializedId)) {
            return serializedId;
        }

        String itemId = ItemLookupUtil.id(ItemStackUtil.getItem(stack));
        return "minecraft:air".equals(itemId) ? "" : itemId;
    }

    /**
     * Returns the quest id only for stacks carrying the token marker; anything else gives an empty
     * string.
     */
    public static String questTokenQuestId(ItemStack stack) {
        if (stack == null || ItemStackUtil.isEmpty(stack)) return "";
        CompoundTag tag = ItemStackComponentUtil.getCustomDataTag(stack);
        if (!NbtUtil.getBoolean(tag, TOKEN_MARKER, false)) return "";
        String questId = NbtUtil.getString(tag, TOKEN_SLOT_ID, "");
        return questId == null ? "" : questId;
    }

    /**
     * Encodes the stack to NBT with ItemStack.CODEC and reads its id string; any failure or
     * non-compound result gives an empty string.
     */
    private static String serializedItemId(ItemStack stack) {
        if (stack == null || ItemStackUtil.isEmpty(stack)) return "";
        try {
            return ItemStack.CODEC.encodeStart(NbtOpsUtil.instance(), stack)
                    .result()
                    .filter(tag -> tag instanceof CompoundTag)
                    .map(tag -> NbtUtil.getString((CompoundTag) tag, "id", ""))
                    .orElse("");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Picks the build with the most placed slots across every saved chest and then every live
     * snapshot; ties keep the earlier one. It starts from an empty card with 0 placed, so it
     * always returns a build.
     */
    private static CardBuild bestBuiltCardFromAnyChest(CardSwapData swapData, int size, boolean countStacks) {
        CardBuild best = new CardBuild(new BingoCard(Math.max(1, Math.min(10, size))), 0);
        if (swapData != null) {
            for (Map.Entry<UUID, SimpleContainer> entry : swapData.getChests().entrySet()) {
                CardBuild build = buildCardForTeam(swapData, entry.getKey(), size, countStacks);
                if (build.placed() > best.placed()) best = build;
            }
        }
        for (Map.Entry<UUID, List<ItemStack>> entry : LIVE_BUILDER_SNAPSHOT_BY_TEAM.entrySet()) {
            CardBuild build = buildCardFromStacks(entry.getValue(), size, countStacks);
            if (build.placed() > best.placed()) best = build;
        }
        return best;
    }

    /**
     * Both builds are computed, and the chest wins only if it placed at least one slot. For
     * example, a chest with 0 and a snapshot with 3 returns the snapshot.
     */
    private static CardBuild buildCardForTeam(CardSwapData swapData, UUID teamId, int size, boolean countStacks) {
        // Prefer the saved builder chest; fall back to the live builder snapshot when the chest is empty
        CardBuild chestBuild = buildCardFromChest(swapData == null || teamId == null ? null : swapData.getChest(teamId), size, countStacks);
        CardBuild liveBuild = buildCardFromStacks(teamId == null ? null : LIVE_BUILDER_SNAPSHOT_BY_TEAM.get(teamId), size, countStacks);
        return chestBuild.placed() > 0 ? chestBuild : liveBuild;
    }

    private static CardBuild buildCardFromChest(SimpleContainer chest, int size, boolean countStacks) {
        int finalSize = Math.max(1, Math.min(10, size));
        return buildCardFromChestGrid(chest, finalSize, countStacks);
    }

    /**
     * Reads the chest as a row-major grid of the card's width. Cell (x,y) comes from index
     * y*size+x, e.g. size 5 maps (2,1) to index 7. Chest slots from size*size up are never read. A
     * repeated slot id leaves its later cell empty, so the first occurrence in row order wins.
     * Disallowed stacks leave gaps.
     */
    private static CardBuild buildCardFromChestGrid(SimpleContainer chest, int finalSize, boolean countStacks) {
        BingoCard card = new BingoCard(finalSize);
        int placed = 0;
        Set<String> used = new HashSet<>();

        for (int y = 0; y < finalSize; y++) {
            for (int x = 0; x < finalSize; x++) {
                int index = y * finalSize + x;
                if (chest == null || index < 0 || index >= chest.getContainerSize()) continue;

                ItemStack stack = chest.getItem(index);
                String slotId = slotIdFromStack(stack);
                if (!isAllowedCardSwapStack(stack, slotId)) continue;
                if (used.add(slotId)) {
                    card.setSlot(x, y, slotFromStack(slotId, stack, countStacks));
                    placed++;
                }
            }
        }

        return new CardBuild(card, placed);
    }

    /**
     * Unlike the grid reader, this packs accepted unique stacks into consecutive cells wherever
     * they sit in the chest, stopping when the card is full. For example, the third accepted stack
     * on a size-4 card lands at (2,0).
     */
    private static CardBuild buildCardFromChestCompact(SimpleContainer chest, int finalSize, boolean countStacks) {
        BingoCard card = new BingoCard(finalSize);
        int placed = 0;
        Set<String> used = new HashSet<>();
        if (chest == null) return new CardBuild(card, placed);

        for (int index = 0; index < chest.getContainerSize() && placed < finalSize * finalSize; index++) {
            ItemStack stack = chest.getItem(index);
            String slotId = slotIdFromStack(stack);
            if (!isAllowedCardSwapStack(stack, slotId)) continue;
            if (used.add(slotId)) {
                int x = placed % finalSize;
                int y = placed / finalSize;
                card.setSlot(x, y, slotFromStack(slotId, stack, countStacks));
                placed++;
            }
        }
        return new CardBuild(card, placed);
    }

    /**
     * Uses the same layout as the grid reader for a list: index i goes to (i % size, i / size),
     * and only the first size*size entries are read.
     */
    private static CardBuild buildCardFromStacks(List<ItemStack> stacks, int size, boolean countStacks) {
        int finalSize = Math.max(1, Math.min(10, size));
        BingoCard card = new BingoCard(finalSize);
        int placed = 0;
        Set<String> used = new HashSet<>();
        if (stacks == null) return new CardBuild(card, placed);

        int limit = Math.min(stacks.size(), finalSize * finalSize);
        for (int index = 0; index < limit; index++) {
            ItemStack stack = stacks.get(index);
            String slotId = slotIdFromStack(stack);
            if (!isAllowedCardSwapStack(stack, slotId)) continue;
            if (used.add(slotId)) {
                int x = index % finalSize;
                int y = index / finalSize;
                card.setSlot(x, y, slotFromStack(slotId, stack, countStacks));
                placed++;
            }
        }
        return new CardBuild(card, placed);
    }

    /**
     * Counts distinct allowed slot ids across the whole chest, not only the grid area.
     */
    private static int countNonDuplicateSlots(SimpleContainer chest) {
        if (chest == null) return 0;
        Set<String> used = new HashSet<>();
        for (int index = 0; index < chest.getContainerSize(); index++) {
            ItemStack stack = chest.getItem(index);
            String slotId = slotIdFromStack(stack);
            if (isAllowedCardSwapStack(stack, slotId)) used.add(slotId);
        }
        return used.size();
    }

    /**
     * A resolved slot keeps its id, name, category and rarity. An unknown id becomes a common item
     * slot named after the stack's hover name. The required count is the stack size only when
     * stack counting is on and the id is not a quest. For example, 16 cobblestone needs 16, while
     * a quest token needs 1.
     */
    private static BingoSlot slotFromStack(String slotId, ItemStack stack, boolean countStacks) {
        BingoSlot slot = SlotResolver.resolveSlot(slotId);
        boolean itemSlot = !slotId.startsWith("quest.");
        String fallbackName = stack == null || stack.getHoverName() == null
                ? slotId
                : stack.getHoverName().getString();
        if (slot == null) {
            slot = new BingoSlot(
                    slotId,
                    fallbackName == null || fallbackName.isBlank() ? slotId : fallbackName,
                    "item",
                    "common"
                    );
        }
        int requiredCount = countStacks && itemSlot && stack != null ? Math.max(1, stack.getCount()) : 1;
        return new BingoSlot(slot.getId(), slot.getName(), slot.getCategory(), slot.getRarity(), requiredCount);
    }

    /**
     * Non-quest ids are always allowed, and quest ids are allowed unless their category is
     * compete; unknown quests are allowed.
     */
    private static boolean isAllowedCardSwapSlot(String slotId) {
        if (slotId == null || slotId.isBlank()) return false;
        if (!slotId.startsWith("quest.")) return true;
        QuestDatabase.load();
        QuestDefinition definition = QuestDatabase.getQuestById(slotId);
        return definition == null || !"compete".equalsIgnoreCase(definition.category);
    }

    /**
     * Player trackers are excluded whatever their slot id.
     */
    private static boolean isAllowedCardSwapStack(ItemStack stack, String slotId) {
        return !PlayerTrackerHandler.isPlayerTracker(stack) && isAllowedCardSwapSlot(slotId);
    }

    /**
     * For example, 125 gives "2m 5s" and 45 gives "45s".
     */
    private static String formatTime(int seconds) {
        int mins = seconds / 60;
        int secs = seconds % 60;
        return mins > 0 ? mins + "m " + secs + "s" : secs + "s";
    }

    /**
     * Linear search; id must be non-null because equals is called on it.
     */
    private static TeamData.TeamInfo findTeam(List<TeamData.TeamInfo> teams, UUID id) {
        for (TeamData.TeamInfo team : teams) {
            if (team != null && id.equals(team.id)) return team;
        }
        return null;
    }

    /**
     * Gives "Team" for a missing team or color, otherwise "Team " plus the color name.
     */
    private static String teamName(TeamData.TeamInfo team) {
        return team == null || team.color == null ? "Team" : "Team " + team.color.getName();
    }

    /**
     * Only online members get the bell sound, at volume 0.8 and pitch 1.2, and the message.
     */
    private static void sendTeamMessage(MinecraftServer server, TeamData.TeamInfo team, String message) {
        if (server == null || team == null) return;
        for (UUID member : team.members) {
            ServerPlayer player = ServerPlayerListUtil.getPlayer(server, member);
            if (player != null) {
                player.playSound(SoundEvents.BELL_BLOCK, 0.8f, 1.2f);
                player.sendSystemMessage(ComponentUtil.literal(message));
            }
        }
    }

    /**
     * Sent to every online player, not only participants; negative values are sent as 0.
     */
    private static void sendPrepTimerHud(MinecraftServer server, int remainingSeconds) {
        if (server == null) return;
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player == null) continue;
            NetworkHandler.send(
                    new PacketSyncGameTimer(true, true, Math.max(0, remainingSeconds), false, 0),
                    PacketDistributor.PLAYER.with(player)
            );
        }
    }

    /**
     * An all-false, zero packet that stops the prep timer display on each client.
     */
    private static void clearPrepTimerHud(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player == null) continue;
            NetworkHandler.send(
                    new PacketSyncGameTimer(false, false, 0, false, 0),
                    PacketDistributor.PLAYER.with(player)
            );
        }
    }

    /**
     * A built card plus the number of cells filled; callers compare placed to choose between
     * builds.
     */
    private record CardBuild(BingoCard card, int placed) {
    }
}
