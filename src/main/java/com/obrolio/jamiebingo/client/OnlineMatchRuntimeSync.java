/*
 * Keeps an integrated-server bingo game in step with an online match service, sending at most one
 * sync a second from the client tick. tick checks BingoGameData to see whether a match is active
 * or in a draft, reroll or start handoff phase. It then gathers the local team's score, lines,
 * card progress, team chest, mines, power slot and spawn into a LocalRuntimeSnapshot, posts new
 * completions as "@event:" chat messages, and sends the snapshot through
 * OnlineMatchClient.syncMatchState. The answer is stored for currentRuntimeSnapshot and applied on
 * the client thread by applyRuntimeSnapshot. That method colours remote players for the
 * scoreboard, queues spawn, team, mine and power-slot work on the server thread, shows chat and
 * resolves the outcome. Static fields hold the last values seen, so each change is announced or
 * applied once; a new match id resets them, and clear wipes them and forfeits an unfinished match.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.client.casino.ClientCasinoState;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.data.TeamChestData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.data.TeamScoreData;
import com.obrolio.jamiebingo.mines.MineModeManager;
import com.obrolio.jamiebingo.network.PacketSyncTeamScores;
import com.obrolio.jamiebingo.power.PowerSlotManager;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityRotationUtil;
import com.obrolio.jamiebingo.util.IdUtil;
import com.obrolio.jamiebingo.util.LevelRespawnUtil;
import com.obrolio.jamiebingo.util.LevelSpawnUtil;
import com.obrolio.jamiebingo.util.ServerLevelUtil;
import com.obrolio.jamiebingo.util.ServerPlayerTeleportUtil;
import com.obrolio.jamiebingo.world.PregameBoxManager;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class OnlineMatchRuntimeSync {
    /**
     * Fallback palette for remote teams whose preferred colour cannot be used;
     * chooseProjectedColor walks it from a rotating offset. It holds none of the white, black and
     * grey colours, which are the same colours rejected as preferences.
     */
    private static final DyeColor[] PREFERRED_PROJECTED_COLORS = {
            DyeColor.RED, DyeColor.BLUE, DyeColor.GREEN, DyeColor.CYAN, DyeColor.PURPLE, DyeColor.ORANGE,
            DyeColor.LIME, DyeColor.PINK, DyeColor.YELLOW, DyeColor.LIGHT_BLUE, DyeColor.MAGENTA, DyeColor.BROWN
    };

    /**
     * Earliest wall-clock time in milliseconds at which the next sync may start. tick sets it one
     * second ahead, and clear resets it to 0 so a newly seen match syncs on its first tick.
     */
    private static long nextSyncMillis = 0L;
    /**
     * Highest chat message id shown so far. It is sent with every sync request, and
     * applyRuntimeSnapshot raises it to the largest messageId it processes.
     */
    private static long lastChatMessageId = 0L;
    /** Volatile: a request's completion callback reads it to drop the answer for a match that has gone. */
    private static volatile String lastMatchId = "";
    /**
     * Set just before a sync request is sent and cleared when the answer or error for the same
     * match arrives; tick skips while it is set.
     */
    private static boolean syncInFlight = false;
    /**
     * Lines completed at the last publish. -1 means no baseline yet, and publishLocalRuntimeEvents
     * then announces no line gain.
     */
    private static int lastLocalCompletedLines = -1;
    /**
     * Completed slot ids at the last publish; only ids missing from this set are announced as new.
     */
    private static Set<String> lastLocalCompletedSlotIds = Set.of();
    /**
     * Triggered mine quest id at the last publish; an empty string means none.
     */
    private static String lastTriggeredMineQuestId = "";
    /**
     * Defuse quest id at the last publish. A non-blank value that then turns blank is announced as
     * a defuse.
     */
    private static String lastDefuseQuestId = "";
    /**
     * Key of the outcome that maybeResolveLocalOnlineOutcome handled last, written as
     * "state|winners". It becomes empty again when the service reports no result and no forfeit.
     */
    private static String lastResolvedOutcomeKey = "";
    /**
     * Power-slot resolution nonce whose wheel animation was started last; 0 means none since the
     * match began.
     */
    private static int lastAppliedPowerResolutionNonce = 0;
    /**
     * Slot-to-colour map last pushed to ClientSlotOwnership, kept so that unchanged maps are not
     * pushed again.
     */
    private static Map<String, DyeColor> lastAppliedSlotOwners = Map.of();
    /**
     * Key, in the form matchId|x|y|z, of the shared spawn where applySharedSpawn last found the
     * local player standing; isSharedSpawnAligned compares against it.
     */
    private static String lastAcknowledgedSharedSpawnKey = "";
    /**
     * Last successful service answer, read through currentRuntimeSnapshot. It starts as an error
     * snapshot with an empty message, and clear sets it back to one.
     */
    private static volatile OnlineMatchClient.RuntimeSnapshot lastRuntimeSnapshot = OnlineMatchClient.RuntimeSnapshot.error("");

    /**
     * Holds only static state and methods, so no instance is ever made.
     */
    private OnlineMatchRuntimeSync() {
    }

    /**
     * Called from the client tick. It returns early unless this client runs an integrated server
     * whose game is bound to an online match; otherwise it launches at most one asynchronous sync
     * per second. The draft and reroll managers are ticked only when a sync is about to start, so
     * they also run at most once a second.
     */
    public static void tick() {
        Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
        if (minecraft == null) {
            return;
        }

        MinecraftServer server = minecraft.getSingleplayerServer();
        // Without an integrated server there is no local game to mirror. clear also forfeits a
        // match that was being tracked and is unfinished.
        if (server == null) {
            clear();
            return;
        }

        BingoGameData data = BingoGameData.get(server);
        if (data == null || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
            clear();
            return;
        }
        // Draft and reroll pregames keep syncing before the game starts, so the shared boards keep
        // receiving updates.
        boolean onlineDraftPregame = data.casinoMode == 2 && !data.isActive();
        boolean onlineRerollPregame = data.rerollsPerPlayer > 0 && !data.isActive();
        // Any of these marks the gap between pregame and play: a world regeneration that is queued
        // or running, a pending start, a prepared spawn above Y 0, or a recorded start tick after
        // the countdown has ended.
        boolean onlineGenerationHandoff = data.worldRegenQueued
                || data.worldRegenInProgress
                || data.pendingOnlineMatchStart
                || (data.gameStartSpawnPrepared && data.gameStartSpawnY > 0)
                || (data.gameStartTick != -1 && !data.startCountdownActive);
        // Outside the active game and these three phases the match state is dropped, which can
        // send a forfeit.
        if (!data.isActive() && !onlineDraftPregame && !onlineRerollPregame && !onlineGenerationHandoff) {
            clear();
            return;
        }

        String matchId = data.activeOnlineMatchId;
        // Comparing ids also handles a switch from one match straight to another with no clear in
        // between.
        boolean newMatch = !matchId.equals(lastMatchId);
        if (newMatch) {
            lastMatchId = matchId;
            // A request of the previous match still out no longer holds this match's syncs back.
            syncInFlight = false;
            lastChatMessageId = 0L;
            lastLocalCompletedLines = -1;
            lastLocalCompletedSlotIds = Set.of();
            lastTriggeredMineQuestId = "";
            lastDefuseQuestId = "";
            lastResolvedOutcomeKey = "";
            lastAppliedPowerResolutionNonce = 0;
            lastAppliedSlotOwners = Map.of();
            lastAcknowledgedSharedSpawnKey = "";
            ClientOnlineMatchActionState.reset();
        }

        // At most one sync request per second, and never two at once.
        long now = System.currentTimeMillis();
        if (syncInFlight || now < nextSyncMillis) {
            return;
        }
        // The next slot is reserved before the request goes out, so even a quick failure waits a
        // full second before the next try.
        nextSyncMillis = now + 1000L;
        syncInFlight = true;

        // The same name lookup feeds both managers: the client player's profile name, or the first
        // server player when the client player is not available.
        OnlineSplitDraftManager.tick(minecraft, server, data, resolveLocalPlayerName(server));
        OnlineSplitRerollManager.tick(minecraft, server, data, resolveLocalPlayerName(server));

        // The snapshot reads the integrated server's saved data directly.
        LocalRuntimeSnapshot snapshot = collectLocalSnapshot(server, data);
        // On the first sync of a match the current progress becomes the baseline, so completions
        // from before this client first saw the match id are not posted as new events.
        if (newMatch) {
            seedLocalEventBaseline(snapshot);
        } else {
            publishLocalRuntimeEvents(matchId, snapshot);
        }
        // The snapshot is captured once and reused when the answer arrives, so its teamChestSlots
        // also serve as the reference that applyTeamChestSnapshot checks the chest against.
        OnlineMatchClient.syncMatchState(
                matchId,
                snapshot.score,
                snapshot.completedLines,
                snapshot.preferredColorId,
                snapshot.completedSlotIds,
                snapshot.teamChestSlots,
                snapshot.mineSnapshot,
                snapshot.powerSlotSnapshot,
                snapshot.spawnPublished,
                snapshot.spawnX,
                snapshot.spawnY,
                snapshot.spawnZ,
                lastChatMessageId)
                .whenComplete((response, error) -> {
                    // The answer for a match that has since been cleared or replaced is dropped,
                    // and the flag then belongs to the current match's request.
                    if (!matchId.equals(lastMatchId)) {
                        return;
                    }
                    syncInFlight = false;
                    // A failed or empty answer leaves the previous runtime snapshot in place, and
                    // the next tick after the one-second gap tries again.
                    if (response == null || error != null) {
                        return;
                    }

                    lastRuntimeSnapshot = response;

                    if (minecraft == null) {
                        return;
                    }
                    // The response is applied on the client thread, using the data and local
                    // snapshot captured when the request was made, unless the match has gone by then.
                    minecraft.execute(() -> {
                        if (matchId.equals(lastMatchId)) {
                            applyRuntimeSnapshot(server, data, snapshot.playerName, snapshot.preferredColor, snapshot.teamChestSlots, response);
                        }
                    });
                });
    }

    /**
     * Returns the last successful answer, or an error snapshot with an empty message when none has
     * arrived since the last clear.
     */
    public static OnlineMatchClient.RuntimeSnapshot currentRuntimeSnapshot() {
        return lastRuntimeSnapshot;
    }

    /**
     * True only when the service has a shared spawn above Y 0 and applySharedSpawn has found the
     * local player at that spawn for the game's current match id.
     */
    public static boolean isSharedSpawnAligned(BingoGameData data) {
        if (data == null || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
            return false;
        }
        OnlineMatchClient.RuntimeSnapshot snapshot = lastRuntimeSnapshot;
        if (snapshot == null || snapshot.sharedSpawnY() <= 0) {
            return false;
        }
        // If the service moves the spawn or the match id changes, the key changes too, and it
        // stays unacknowledged until the player is found at the new spot.
        String key = sharedSpawnKey(data.activeOnlineMatchId, snapshot);
        return !key.isBlank() && key.equals(lastAcknowledgedSharedSpawnKey);
    }

    /**
     * Sends a typed chat line to the online match. Returns false when there is no active online
     * match, leaving the line unhandled here. Returns true once the line is consumed, even if
     * nothing was sent.
     */
    public static boolean sendChat(String rawMessage) {
        Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
        if (minecraft == null) {
            return false;
        }
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return false;
        }

        BingoGameData data = BingoGameData.get(server);
        if (data == null || !data.isActive() || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
            return false;
        }

        ParsedChat parsed = parseChat(rawMessage);
        // Blank input and slash commands other than "/team " and "/t " are consumed without being
        // sent.
        if (parsed == null || parsed.message.isBlank()) {
            return true;
        }

        OnlineMatchClient.sendMatchChat(data.activeOnlineMatchId, parsed.channel, parsed.message);
        return true;
    }

    /**
     * Forgets all per-match state. A match was being tracked and its result is blank or "active",
     * and the player has not already forfeited: in that case the match is forfeited on the service
     * after the reset.
     */
    public static void clear() {
        // The match id and the forfeit decision are captured before anything is reset, because
        // lastMatchId is blanked and ClientOnlineMatchActionState is reset below.
        String staleMatchId = lastMatchId;
        boolean hadOnlineMatch = !lastMatchId.isBlank();
        boolean shouldForfeit = !staleMatchId.isBlank()
                && (ClientOnlineMatchActionState.resultState().isBlank() || "active".equalsIgnoreCase(ClientOnlineMatchActionState.resultState()))
                && !ClientOnlineMatchActionState.localForfeited();
        // Score and ownership displays are cleared only when a match was being tracked, so the
        // clear calls tick makes on every tick without a match leave them untouched.
        if (hadOnlineMatch) {
            ClientTeamScoreData.clear();
        }
        ClientOnlineMatchActionState.reset();
        lastMatchId = "";
        lastChatMessageId = 0L;
        nextSyncMillis = 0L;
        syncInFlight = false;
        lastLocalCompletedLines = -1;
        lastLocalCompletedSlotIds = Set.of();
        lastTriggeredMineQuestId = "";
        lastDefuseQuestId = "";
        lastResolvedOutcomeKey = "";
        lastAppliedPowerResolutionNonce = 0;
        lastAppliedSlotOwners = Map.of();
        lastAcknowledgedSharedSpawnKey = "";
        lastRuntimeSnapshot = OnlineMatchClient.RuntimeSnapshot.error("");
        if (hadOnlineMatch) {
            ClientSlotOwnership.clear();
        }
        // The casino board (split draft or reroll) ends with its match; an open board closes on its next tick.
        ClientCasinoState.end();
        // lastMatchId is already blank at this point, so the clear on the next tick sees no match
        // and does not forfeit again.
        if (shouldForfeit) {
            OnlineMatchClient.forfeit(staleMatchId);
        }
    }

    /**
     * Builds the values to send from the integrated server's state for the local player. It falls
     * back to the first listed server player when the client player is missing there. With no
     * player or no team, score, lines and progress are 0 or empty, and the preferred colour is
     * white.
     */
    private static LocalRuntimeSnapshot collectLocalSnapshot(MinecraftServer server, BingoGameData data) {
        LocalPlayer clientPlayer = ClientMinecraftUtil.getPlayer();
        UUID clientPlayerId = clientPlayer == null ? null : clientPlayer.getUUID();
        ServerPlayer localPlayer = clientPlayerId == null ? null : server.getPlayerList().getPlayer(clientPlayerId);
        if (localPlayer == null && !server.getPlayerList().getPlayers().isEmpty()) {
            localPlayer = server.getPlayerList().getPlayers().get(0);
        }
        UUID playerId = localPlayer != null ? localPlayer.getUUID() : null;
        String playerName = localPlayer != null ? localPlayer.getGameProfile().name() : "";

        TeamData teamData = TeamData.get(server);
        UUID teamId = playerId == null ? null : teamData.getTeamForPlayer(playerId);
        TeamData.TeamInfo ownTeam = null;
        if (teamId != null) {
            // The team's colour comes from its TeamInfo, which is found by scanning every team for
            // a matching id.
            for (TeamData.TeamInfo team : teamData.getTeams()) {
                if (team != null && team.id != null && team.id.equals(teamId)) {
                    ownTeam = team;
                    break;
                }
            }
        }

        TeamScoreData scoreData = TeamScoreData.get(server);
        int score = teamId == null ? 0 : scoreData.getTeamScore(teamId);
        int completedLines = teamId == null ? 0 : data.getCompletedLineCount(teamId);
        List<String> completedSlotIds = teamId == null
                ? List.of()
                : new ArrayList<>(data.getTeamProgressForDisplay(teamId));
        // The chest is serialized only when the team chest is enabled; otherwise an empty list is
        // sent.
        List<String> teamChestSlots = teamId != null && data.teamChestEnabled
                ? serializeTeamChest(TeamChestData.get(server).getChest(teamId))
                : List.of();

        DyeColor preferredColor = ownTeam == null ? DyeColor.WHITE : ownTeam.color;
        Map<UUID, String> triggeredByPlayer = data.getMineResumeTriggeredSourceByPlayer();
        Map<UUID, Integer> remainingByPlayer = data.getMineResumeRemainingSecondsByPlayer();
        Map<UUID, Integer> progressByPlayer = data.getMineResumeDamageProgressByPlayer();
        // Mine values are stored per player. A missing entry gives no trigger, -1 seconds and 0
        // progress, and negative stored values are raised to -1 and 0.
        String triggeredQuestId = playerId == null ? "" : triggeredByPlayer.getOrDefault(playerId, "");
        int remainingSeconds = playerId == null ? -1 : Math.max(-1, remainingByPlayer.getOrDefault(playerId, -1));
        // The damage-progress quest id is reported as soon as any player has a progress entry,
        // with a maximum of 100. With no entries the id is empty and the maximum is 0.
        String progressQuestId = progressByPlayer.isEmpty() ? "" : "quest.an_opponent_takes_100_total_damage";
        int progress = playerId == null ? 0 : Math.max(0, progressByPlayer.getOrDefault(playerId, 0));
        int progressMax = progressQuestId.isBlank() ? 0 : 100;
        // Mines count as active only when enabled and at least one source quest id exists. Display
        // names are looked up in ClientMineState for each source id.
        OnlineMatchClient.MineSnapshot mineSnapshot = new OnlineMatchClient.MineSnapshot(
                data.minesEnabled && !data.getMineResumeSourceIds().isEmpty(),
                data.getMineResumeSourceIds(),
                data.getMineResumeSourceIds().stream().map(ClientMineState::displayNameFor).toList(),
                triggeredQuestId,
                remainingSeconds,
                progressQuestId,
                progress,
                progressMax,
                data.getMineResumeDefuseQuestId(),
                data.getMineResumeDefuseDisplayName());
        // The power slot counts as active only when enabled and its slot id is non-blank. The
        // client wheel animation's nonce and buff result travel along with the player's name.
        OnlineMatchClient.PowerSlotSnapshot powerSlotSnapshot = new OnlineMatchClient.PowerSlotSnapshot(
                data.powerSlotEnabled && data.getPowerResumeSlotId() != null && !data.getPowerResumeSlotId().isBlank(),
                data.getPowerResumeSlotId(),
                data.getPowerResumeDisplayName(),
                data.getPowerResumeRemainingSeconds(),
                data.isPowerResumeClaimed(),
                ClientPowerSlotWheelAnimation.eventNonce(),
                ClientPowerSlotWheelAnimation.buffResult(),
                playerName);
        boolean spawnPublished = false;
        int spawnX = 0;
        int spawnY = 0;
        int spawnZ = 0;
        boolean canPublishSpawn = data.activeOnlineMatchId != null
                && !data.activeOnlineMatchId.isBlank()
                && !data.pregameBoxActive;
        // A spawn is offered only from the player's play overworld, outside the pregame box and
        // while the box is inactive. It counts as published only above Y 0, though the coordinates
        // are filled either way.
        if (localPlayer != null && canPublishSpawn && !PregameBoxManager.isInsideBox(localPlayer, data)) {
            ServerLevel overworld = SeparateDimensionManager.overworldFor(server, data, localPlayer);
            if (overworld != null && localPlayer.level() == overworld) {
                BlockPos playerPos = localPlayer.blockPosition();
                spawnPublished = playerPos.getY() > 0;
                spawnX = playerPos.getX();
                spawnY = playerPos.getY();
                spawnZ = playerPos.getZ();
            }
        }

        // The colour is carried as its id for the request and as the DyeColor itself for colouring
        // the local player when the answer is applied.
        return new LocalRuntimeSnapshot(
                playerName,
                score,
                completedLines,
                preferredColor.getId(),
                preferredColor,
                completedSlotIds,
                teamChestSlots,
                mineSnapshot,
                powerSlotSnapshot,
                spawnPublished,
                spawnX,
                spawnY,
                spawnZ);
    }

    /**
     * Applies one service answer. It gives each listed player a colour and a synthetic team for
     * the scoreboard, then passes slot ownership, team progress and chest, spawn, mines, power
     * slot, draft, reroll and vote state to their handlers. It then shows chat and finally checks
     * for a finished match. selfPlayerName and selfColor come from the request's snapshot, not
     * from the current state.
     */
    private static void applyRuntimeSnapshot(
            MinecraftServer server,
            BingoGameData data,
            String selfPlayerName,
            DyeColor selfColor,
            List<String> sentTeamChestSlots,
            OnlineMatchClient.RuntimeSnapshot snapshot) {
        List<PacketSyncTeamScores.TeamPayload> payloads = new ArrayList<>();
        Map<Integer, DyeColor> projectedColors = new HashMap<>();
        Map<String, DyeColor> projectedPlayerColors = new HashMap<>();
        // The local player is found by case-insensitive name. Integer.MIN_VALUE means the name is
        // not in the list, and applySharedSlotOwnership then keeps every team's slots.
        int selfTeamIndex = snapshot.players().stream()
                .filter(player -> player.playerName().equalsIgnoreCase(selfPlayerName))
                .mapToInt(OnlineMatchClient.RuntimePlayerState::teamIndex)
                .findFirst()
                .orElse(Integer.MIN_VALUE);
        if (selfTeamIndex != Integer.MIN_VALUE) {
            projectedColors.put(selfTeamIndex, selfColor);
        }
        // The local colour is reserved first so that no remote team can receive it.
        EnumSet<DyeColor> used = EnumSet.of(selfColor);
        int nextColorSeed = 0;
        // Players with the same team index share the colour given to the first of them. A new team
        // gets its preferred colour unless that colour is missing, the local colour, already used,
        // or white, black, gray or light gray. Example: with self RED, a team preferring RED goes
        // to chooseProjectedColor with seed 0, which skips RED and returns BLUE.
        for (OnlineMatchClient.RuntimePlayerState player : snapshot.players()) {
            // Negative team indices are treated as team 0, here and in applySharedSlotOwnership
            // alike.
            int teamIndex = Math.max(0, player.teamIndex());

            DyeColor color;
            if (player.playerName().equalsIgnoreCase(selfPlayerName)) {
                color = selfColor;
            } else {
                color = projectedColors.get(teamIndex);
                if (color == null) {
                    DyeColor preferred = DyeColor.byId(player.preferredColorId());
                    if (preferred == null || preferred == selfColor || used.contains(preferred)
                            || preferred == DyeColor.WHITE || preferred == DyeColor.BLACK
                            || preferred == DyeColor.GRAY || preferred == DyeColor.LIGHT_GRAY) {
                        // The seed grows with each fallback, so each fallback starts its palette
                        // search one position further on.
                        color = chooseProjectedColor(used, nextColorSeed++);
                    } else {
                        color = preferred;
                    }
                    projectedColors.put(teamIndex, color);
                    used.add(color);
                }
            }

            // Remote players get stable name-based ids so the scoreboard can track them between syncs.
            UUID syntheticTeamId = UUID.nameUUIDFromBytes(("online-team-" + teamIndex + "-" + player.playerName())
                    .getBytes(StandardCharsets.UTF_8));
            // The local player keeps its real UUID whenever the client player exists. Every other
            // player gets a name-based id. The team id above includes the player's name, so
            // teammates show as separate scoreboard entries that share a colour.
            UUID syntheticPlayerId = player.playerName().equalsIgnoreCase(selfPlayerName) && ClientMinecraftUtil.getPlayer() != null
                    ? ClientMinecraftUtil.getPlayer().getUUID()
                    : UUID.nameUUIDFromBytes(("online-player-" + player.playerName())
                    .getBytes(StandardCharsets.UTF_8));

            Map<UUID, Integer> memberScores = new HashMap<>();
            memberScores.put(syntheticPlayerId, player.score());
            Map<UUID, String> memberNames = new HashMap<>();
            memberNames.put(syntheticPlayerId, player.playerName());
            // Chat colours are looked up by lower-cased name, so each sender's chat line uses the
            // colour of their scoreboard entry.
            projectedPlayerColors.put(player.playerName().toLowerCase(Locale.ROOT), color);

            payloads.add(new PacketSyncTeamScores.TeamPayload(
                    syntheticTeamId,
                    color,
                    player.score(),
                    player.completedLines(),
                    -1,
                    memberScores,
                    memberNames));
        }

        // An empty player list leaves the scoreboard as it was.
        if (!payloads.isEmpty()) {
            ClientTeamScoreData.update(payloads);
        }
        // Slot ownership reuses the team colours assigned in the loop above, so it has to run
        // after that loop.
        applySharedSlotOwnership(snapshot, projectedColors, selfTeamIndex);
        applySharedOnlineTeamState(ClientMinecraftUtil.getMinecraft(), selfPlayerName, sentTeamChestSlots, snapshot);
        applySharedSpawn(ClientMinecraftUtil.getMinecraft(), selfPlayerName, snapshot);
        applySharedMineState(ClientMinecraftUtil.getMinecraft(), selfPlayerName, snapshot.mineSnapshot());
        applySharedPowerSlotState(ClientMinecraftUtil.getMinecraft(), selfPlayerName, snapshot.powerSlotSnapshot());
        OnlineSplitDraftManager.applyRuntimeSnapshot(ClientMinecraftUtil.getMinecraft(), server, data, selfPlayerName, snapshot);
        OnlineSplitRerollManager.applyRuntimeSnapshot(ClientMinecraftUtil.getMinecraft(), server, data, selfPlayerName, snapshot);
        // Stores the vote counts, forfeit flag and result for the rest of the client; clear later
        // reads resultState and localForfeited from here to decide whether to forfeit.
        ClientOnlineMatchActionState.update(
                snapshot.drawVotes(),
                snapshot.delaySkipVotes(),
                snapshot.activePlayers(),
                snapshot.localDrawVoted(),
                snapshot.localDelaySkipVoted(),
                snapshot.localForfeited(),
                snapshot.resultState(),
                snapshot.resultMessage(),
                snapshot.winnerPlayerNames());
        Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
        applySharedDelaySkip(minecraft, snapshot);

        Gui gui = ClientMinecraftUtil.getGui(minecraft);
        if (gui != null) {
            // Chat is processed only when a HUD exists, so without a Gui the chat cursor stays
            // where it was.
            for (OnlineMatchClient.RuntimeChatMessage message : snapshot.chatMessages()) {
                lastChatMessageId = Math.max(lastChatMessageId, message.messageId());
                String payload = message.message() == null ? "" : message.message();
                // The local player's own "@event:" echoes are not shown, but the cursor still
                // moves past them.
                boolean localEventEcho = message.playerName() != null
                        && message.playerName().equalsIgnoreCase(selfPlayerName)
                        && payload.startsWith("@event:");
                if (localEventEcho) {
                    continue;
                }

                // A sender name with no projected colour falls back to the local colour.
                Component line = buildOnlineChatLine(
                        minecraft,
                        projectedPlayerColors.getOrDefault(message.playerName().toLowerCase(Locale.ROOT), selfColor),
                        message);
                gui.hud.getChat().addClientSystemMessage(line);

                // A system message about a draw vote also plays a chime to the local player.
                if ("System".equalsIgnoreCase(message.playerName())
                        && payload.toLowerCase(Locale.ROOT).contains("voted for a draw")) {
                    LocalPlayer player = ClientMinecraftUtil.getPlayer();
                    if (player != null) {
                        player.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.0F);
                    }
                }
            }
        }

        // The outcome check runs last, once the action state already holds this answer's result.
        maybeResolveLocalOnlineOutcome(minecraft, selfPlayerName, snapshot);
    }

    /**
     * Prefers the client player's profile name, then the first server player, and returns an empty
     * string otherwise. collectLocalSnapshot uses the same fallback order but matches by UUID.
     */
    private static String resolveLocalPlayerName(MinecraftServer server) {
        LocalPlayer clientPlayer = ClientMinecraftUtil.getPlayer();
        if (clientPlayer != null && clientPlayer.getGameProfile() != null) {
            return clientPlayer.getGameProfile().name();
        }
        if (server != null && !server.getPlayerList().getPlayers().isEmpty()) {
            return server.getPlayerList().getPlayers().get(0).getGameProfile().name();
        }
        return "";
    }

    /**
     * Picks the first unused palette colour, starting from offset. If all are used, it tries every
     * other non-grey DyeColor from the same offset, and as a last resort returns LIGHT_BLUE even
     * when it is already in use. Example: offset 13 on the 12-entry palette starts at index 1,
     * which is BLUE.
     */
    private static DyeColor chooseProjectedColor(EnumSet<DyeColor> used, int offset) {
        for (int i = 0; i < PREFERRED_PROJECTED_COLORS.length; i++) {
            DyeColor candidate = PREFERRED_PROJECTED_COLORS[(i + offset) % PREFERRED_PROJECTED_COLORS.length];
            if (!used.contains(candidate)) {
                return candidate;
            }
        }
        DyeColor[] values = DyeColor.values();
        for (int i = 0; i < values.length; i++) {
            DyeColor candidate = values[(i + offset) % values.length];
            if (candidate == DyeColor.WHITE || candidate == DyeColor.BLACK
                    || candidate == DyeColor.GRAY || candidate == DyeColor.LIGHT_GRAY) {
                continue;
            }
            if (!used.contains(candidate)) {
                return candidate;
            }
        }
        return DyeColor.LIGHT_BLUE;
    }

    /**
     * Splits a chat line into a channel and text. The prefixes "/team ", "/t " and "!" mean TEAM,
     * any other slash command gives null, and everything else is GLOBAL. Example: "  !gg " trims
     * to "!gg" and becomes TEAM "gg"; "/team" with no text trims to a plain command and gives
     * null.
     */
    private static ParsedChat parseChat(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isBlank()) {
            return null;
        }

        if (trimmed.startsWith("/team ")) {
            return new ParsedChat("TEAM", trimmed.substring(6).trim());
        }
        if (trimmed.startsWith("/t ")) {
            return new ParsedChat("TEAM", trimmed.substring(3).trim());
        }
        if (trimmed.startsWith("!")) {
            return new ParsedChat("TEAM", trimmed.substring(1).trim());
        }
        if (trimmed.startsWith("/")) {
            return null;
        }
        return new ParsedChat("GLOBAL", trimmed);
    }

    /**
     * Records current progress without posting anything. tick calls it for the first snapshot of
     * each match, so the next publish compares against these values.
     */
    private static void seedLocalEventBaseline(LocalRuntimeSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        lastLocalCompletedLines = snapshot.completedLines;
        lastLocalCompletedSlotIds = new LinkedHashSet<>(snapshot.completedSlotIds);
        // Mine baselines are seeded from the server-side snapshot, as later comparisons are.
        lastTriggeredMineQuestId = snapshot.mineSnapshot.triggeredQuestId() == null ? "" : snapshot.mineSnapshot.triggeredQuestId();
        lastDefuseQuestId = snapshot.mineSnapshot.defuseQuestId() == null ? "" : snapshot.mineSnapshot.defuseQuestId();
    }

    private static void publishLocalRuntimeEvents(String matchId, LocalRuntimeSnapshot snapshot) {
        if (snapshot == null || matchId == null || matchId.isBlank()) {
            return;
        }

        // In blind mode the slot id is withheld and only the hidden-slot event is posted, which
        // buildOnlineChatLine shows as "completed a goal."
        boolean blindMode = ClientGameState.winCondition == WinCondition.BLIND;
        Set<String> currentCompletedSlots = new LinkedHashSet<>(snapshot.completedSlotIds);
        for (String slotId : currentCompletedSlots) {
            if (slotId == null || slotId.isBlank() || lastLocalCompletedSlotIds.contains(slotId)) {
                continue;
            }
            OnlineMatchClient.sendMatchChat(
                    matchId,
                    "GLOBAL",
                    blindMode ? "@event:slot_hidden" : "@event:slot:" + slotId);
        }

        // The line event carries the gain since the last publish. Example: 2 lines before and 4
        // now posts "@event:line:2". A drop posts nothing but still becomes the new baseline.
        if (lastLocalCompletedLines >= 0 && snapshot.completedLines > lastLocalCompletedLines) {
            int gained = snapshot.completedLines - lastLocalCompletedLines;
            OnlineMatchClient.sendMatchChat(matchId, "GLOBAL", "@event:line:" + gained);
        }

        String currentTriggeredMineId = snapshot.mineSnapshot.triggeredQuestId();
        // A trigger is posted when the triggered quest id becomes non-blank and differs from the
        // last one; going back to blank posts nothing.
        if (currentTriggeredMineId != null
                && !currentTriggeredMineId.isBlank()
                && !currentTriggeredMineId.equals(lastTriggeredMineQuestId)) {
            OnlineMatchClient.sendMatchChat(matchId, "GLOBAL", "@event:mine_trigger:" + currentTriggeredMineId);
        }

        String currentDefuseQuestId = snapshot.mineSnapshot.defuseQuestId();
        // A defuse is posted when a defuse quest was set last time and is now null or blank.
        if (!lastDefuseQuestId.isBlank()
                && (currentDefuseQuestId == null || currentDefuseQuestId.isBlank())) {
            OnlineMatchClient.sendMatchChat(matchId, "GLOBAL", "@event:mine_defuse");
        }

        lastLocalCompletedLines = snapshot.completedLines;
        lastLocalCompletedSlotIds = currentCompletedSlots;
        lastTriggeredMineQuestId = currentTriggeredMineId == null ? "" : currentTriggeredMineId;
        lastDefuseQuestId = currentDefuseQuestId == null ? "" : currentDefuseQuestId;
    }

    /**
     * Turns a slot id into readable text. A "quest." id uses the quest's name when the database
     * has a non-blank one. Otherwise the part after the first colon is title-cased with
     * underscores and dots turned into spaces. Example: "minecraft:oak_log" becomes "Oak Log", and
     * an unknown "quest.foo_bar" becomes "Quest Foo Bar".
     */
    private static String formatSlotDisplayName(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return "a goal";
        }

        if (slotId.startsWith("quest.")) {
            QuestDatabase.load();
            QuestDefinition quest = QuestDatabase.getQuestById(slotId);
            if (quest != null && quest.name != null && !quest.name.isBlank()) {
                return quest.name;
            }
        }

        String path = slotId;
        int namespaceSplit = path.indexOf(':');
        // The namespace is dropped only when something follows the colon, so "abc:" is kept whole.
        if (namespaceSplit >= 0 && namespaceSplit + 1 < path.length()) {
            path = path.substring(namespaceSplit + 1);
        }
        return titleCase(path.replace('_', ' ').replace('.', ' '));
    }

    /**
     * Capitalizes the first letter of each whitespace-separated word and lower-cases the rest;
     * blank input gives "goal". Example: "NETHER  star" becomes "Nether Star".
     */
    private static String titleCase(String text) {
        if (text == null || text.isBlank()) {
            return "goal";
        }
        return Arrays.stream(text.trim().split("\\s+"))
                .filter(part -> !part.isBlank())
                .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT)
                        + part.substring(1).toLowerCase(Locale.ROOT))
                .reduce((left, right) -> left + " " + right)
                .orElse(text);
    }

    private static Component buildOnlineChatLine(Minecraft minecraft, DyeColor projectedColor, OnlineMatchClient.RuntimeChatMessage message) {
        if (message == null) {
            return ComponentUtil.literal("");
        }

        if ("TEAM".equalsIgnoreCase(message.channel())) {
            MutableComponent prefix = BroadcastHelper.teamNameComponent(projectedColor)
                    .append(ComponentUtil.literal(" " + message.playerName() + ": "));
            return prefix.append(ComponentUtil.literal(message.message()))
                    .withStyle(BroadcastHelper.teamChatFormatting(projectedColor));
        }

        String payload = message.message() == null ? "" : message.message();
        if ("System".equalsIgnoreCase(message.playerName())) {
            return ComponentUtil.literal(payload).withStyle(ChatFormatting.GRAY);
        }
        if (payload.equals("@event:slot_hidden")) {
            return BroadcastHelper.teamNameComponent(projectedColor)
                    .append(ComponentUtil.literal(" " + message.playerName() + " completed a goal."));
        }
        if (payload.startsWith("@event:slot:")) {
            String slotId = payload.substring("@event:slot:".length()).trim();
            MutableComponent line = BroadcastHelper.teamNameComponent(projectedColor)
                    .append(ComponentUtil.literal(" " + message.playerName() + " completed "));
            // The integrated server, when there is one, is passed for building the slot component,
            // and the item stack is left empty.
            MinecraftServer server = minecraft == null ? null : minecraft.getSingleplayerServer();
            line.append(BroadcastHelper.buildSlotChatComponent(
                server,
                null,
                slotId,
                formatSlotDisplayName(slotId),
                ItemStack.EMPTY));
            line.append(ComponentUtil.literal("."));
            return line;
        }
        if (payload.startsWith("@event:line:")) {
            // A missing or unparsable count shows as one line, and counts below 1 become 1.
            // Example: "@event:line:3" reads "completed 3 lines."
            int gained = 1;
            try {
                gained = Math.max(1, Integer.parseInt(payload.substring("@event:line:".length()).trim()));
            } catch (NumberFormatException ignored) {
            }
            return BroadcastHelper.teamNameComponent(projectedColor)
                    .append(ComponentUtil.literal(" " + message.playerName()
                            + (gained == 1 ? " completed a line." : " completed " + gained + " lines.")));
        }
        if (payload.startsWith("@event:mine_trigger:")) {
            String slotId = payload.substring("@event:mine_trigger:".length()).trim();
            // The mine's name comes from ClientMineState unless it is blank or just repeats the
            // id; in that case formatSlotDisplayName supplies it. This line has a team prefix but
            // no player name.
            String displayName = ClientMineState.displayNameFor(slotId);
            if (displayName == null || displayName.isBlank() || displayName.equals(slotId)) {
                displayName = formatSlotDisplayName(slotId);
            }
            return BroadcastHelper.teamNameComponent(projectedColor)
                    .append(ComponentUtil.literal(" activated " + displayName + " mine."));
        }
        // publishLocalRuntimeEvents never posts advancement or death events; they are only decoded
        // here.
        if (payload.startsWith("@event:advancement:")) {
            String title = payload.substring("@event:advancement:".length()).trim();
            if (title.isBlank()) {
                title = "an advancement";
            }
            return BroadcastHelper.teamNameComponent(projectedColor)
                    .append(ComponentUtil.literal(" " + message.playerName() + " made the advancement "))
                    .append(ComponentUtil.literal("[" + title + "]").withStyle(ChatFormatting.GREEN))
                    .append(ComponentUtil.literal("."));
        }
        if (payload.startsWith("@event:death:")) {
            // The death text is shown as sent, in gray with no team prefix. An empty text falls
            // back to "<name> died."
            String deathText = payload.substring("@event:death:".length()).trim();
            if (deathText.isBlank()) {
                deathText = message.playerName() + " died.";
            }
            return ComponentUtil.literal(deathText).withStyle(ChatFormatting.GRAY);
        }
        if (payload.equals("@event:mine_defuse")) {
            return BroadcastHelper.teamNameComponent(projectedColor)
                    .append(ComponentUtil.literal(" successfully defused their teams mines."));
        }

        MutableComponent name = ComponentUtil.literal(message.playerName())
                .withStyle(BroadcastHelper.teamChatFormatting(projectedColor));
        return BroadcastHelper.teamNameComponent(projectedColor)
                .append(ComponentUtil.literal(" "))
                .append(name)
                .append(ComponentUtil.literal(": " + payload))
                .withStyle(BroadcastHelper.teamChatFormatting(projectedColor));
    }

    /**
     * The channel is "TEAM" or "GLOBAL", and the message is the trimmed text after any prefix.
     */
    private record ParsedChat(String channel, String message) {
    }

    /**
     * Ends the local game once for each distinct outcome. A local forfeit or a draw stops it, and
     * a winner list calls scheduleWinEnd with 40 when the local player is among the winners and
     * stops the game otherwise. The work runs on the server thread and only while the game is
     * active.
     */
    private static void maybeResolveLocalOnlineOutcome(
            Minecraft minecraft,
            String selfPlayerName,
            OnlineMatchClient.RuntimeSnapshot snapshot) {
        if (minecraft == null || snapshot == null) {
            return;
        }

        // The result state is compared trimmed and lower-cased. A blank state with no forfeit
        // resets the key, so a later identical outcome is handled again.
        String resultState = snapshot.resultState() == null ? "" : snapshot.resultState().trim().toLowerCase(Locale.ROOT);
        boolean localForfeited = snapshot.localForfeited();
        if (resultState.isBlank() && !localForfeited) {
            lastResolvedOutcomeKey = "";
            return;
        }

        // Each distinct outcome is resolved only once.
        String outcomeKey = (localForfeited ? "forfeit" : resultState) + "|" + String.join(",", snapshot.winnerPlayerNames());
        // Example: state "winner" with winners A and B gives the key "winner|A,B"; the same answer
        // on the next sync returns here.
        if (outcomeKey.equals(lastResolvedOutcomeKey)) {
            return;
        }
        // The key is stored before the server task runs, so an outcome that arrives while the game
        // is inactive is not retried. A state such as "active" is stored too, even though it ends
        // nothing.
        lastResolvedOutcomeKey = outcomeKey;

        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return;
        }
        server.execute(() -> {
            BingoGameData data = BingoGameData.get(server);
            if (data == null || !data.isActive() || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
                return;
            }

            // A forfeit takes priority over any result state.
            if (localForfeited) {
                String detail = snapshot.resultMessage() == null || snapshot.resultMessage().isBlank()
                        ? selfPlayerName + " forfeited the online match."
                        : snapshot.resultMessage();
                BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] " + detail));
                data.stopGame();
                return;
            }

            if ("draw".equals(resultState)) {
                String detail = snapshot.resultMessage() == null || snapshot.resultMessage().isBlank()
                        ? "Online match ended in a draw."
                        : snapshot.resultMessage();
                BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] " + detail));
                data.stopGame();
                return;
            }

            // States other than forfeit, "draw" and "winner" change nothing on the server.
            if ("winner".equals(resultState)) {
                boolean selfWon = snapshot.winnerPlayerNames().stream()
                        .anyMatch(name -> name.equalsIgnoreCase(selfPlayerName));
                String winnerText = snapshot.winnerPlayerNames().isEmpty()
                        ? "Unknown"
                        : String.join(", ", snapshot.winnerPlayerNames());
                String detail = snapshot.resultMessage() == null || snapshot.resultMessage().isBlank()
                        ? "Online winner: " + winnerText + "."
                        : "Online winner: " + winnerText + ". " + snapshot.resultMessage();
                BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] " + detail));

                if (selfWon) {
                    data.scheduleWinEnd(server, 40);
                } else {
                    data.stopGame();
                }
            }
        });
    }

    /**
     * Values captured for one sync request. When the answer is applied, it reuses playerName,
     * preferredColor and teamChestSlots from this same instance.
     */
    private record LocalRuntimeSnapshot(
            String playerName,
            int score,
            int completedLines,
            int preferredColorId,
            DyeColor preferredColor,
            List<String> completedSlotIds,
            List<String> teamChestSlots,
            OnlineMatchClient.MineSnapshot mineSnapshot,
            OnlineMatchClient.PowerSlotSnapshot powerSlotSnapshot,
            boolean spawnPublished,
            int spawnX,
            int spawnY,
            int spawnZ
    ) {
    }

    /**
     * Adopts the service's shared spawn on the server thread. It writes the spawn into the
     * game-start spawn fields and the level's respawn data, then teleports the local player there
     * unless the player is already aligned, or the game has started and this spawn was
     * acknowledged earlier. Nothing happens while the start countdown runs or when the shared Y is
     * 0 or below.
     */
    private static void applySharedSpawn(
            Minecraft minecraft,
            String selfPlayerName,
            OnlineMatchClient.RuntimeSnapshot snapshot) {
        if (minecraft == null || snapshot == null || snapshot.sharedSpawnY() <= 0) {
            return;
        }
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return;
        }

        server.execute(() -> {
            BingoGameData data = BingoGameData.get(server);
            if (data == null || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
                return;
            }
            if (data.startCountdownActive) {
                return;
            }

            // The local player is matched by name, with the first server player as fallback. The
            // team, mine and power-slot handlers repeat this lookup.
            ServerPlayer self = server.getPlayerList().getPlayers().stream()
                    .filter(player -> player.getGameProfile().name().equalsIgnoreCase(selfPlayerName))
                    .findFirst()
                    .orElse(server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0));
            if (self == null) {
                return;
            }

            // Falls back to any level when no overworld is mapped for the player.
            ServerLevel level = SeparateDimensionManager.overworldFor(server, data, self);
            if (level == null) {
                level = ServerLevelUtil.getAnyLevel(server);
            }
            if (level == null) {
                return;
            }

            BlockPos sharedSpawn = new BlockPos(snapshot.sharedSpawnX(), snapshot.sharedSpawnY(), snapshot.sharedSpawnZ());
            String sharedKey = sharedSpawnKey(data.activeOnlineMatchId, snapshot);
            float spawnYaw = LevelSpawnUtil.getSpawnYaw(level);
            // These fields are written for every answer that has a shared spawn. A prepared spawn
            // above Y 0 is one of the conditions that keeps tick syncing during the handoff.
            data.gameStartSpawnPrepared = true;
            data.gameStartSpawnX = sharedSpawn.getX();
            data.gameStartSpawnY = sharedSpawn.getY();
            data.gameStartSpawnZ = sharedSpawn.getZ();
            LevelRespawnUtil.setRespawnData(level, level.dimension(), sharedSpawn, spawnYaw, 0.0F);

            // Aligned means in that level, within Manhattan distance 1 of the spawn block, and
            // outside the pregame box. Example: a player at (10, 64, 11) with the spawn at (10,
            // 64, 10) is aligned.
            boolean alreadyAligned = self.level() == level
                    && self.blockPosition().distManhattan(sharedSpawn) <= 1
                    && !PregameBoxManager.isInsideBox(self, data);
            if (alreadyAligned) {
                lastAcknowledgedSharedSpawnKey = sharedKey;
                return;
            }

            // Once the game has started, an acknowledged spawn is not enforced again, so a player
            // who has walked away stays where they are.
            if (data.gameStartTick != -1 && sharedKey.equals(lastAcknowledgedSharedSpawnKey)) {
                return;
            }

            // The target is the block centre, 0.1 above its Y, with the level's spawn yaw and the
            // player's current pitch as the rotation arguments. A teleport does not acknowledge
            // the spawn itself; a later answer does, once the player is found there.
            if (self.level() != level
                    || self.blockPosition().distManhattan(sharedSpawn) > 1
                    || PregameBoxManager.isInsideBox(self, data)) {
                ServerPlayerTeleportUtil.teleport(
                        self,
                        level,
                        sharedSpawn.getX() + 0.5D,
                        sharedSpawn.getY() + 0.1D,
                        sharedSpawn.getZ() + 0.5D,
                        Set.of(Relative.X_ROT, Relative.Y_ROT),
                        spawnYaw,
                        EntityRotationUtil.getXRot(self),
                        false);
            }
        });
    }

    /**
     * Builds "matchId|x|y|z" from the trimmed match id, or returns an empty string when the id is
     * blank or the spawn Y is 0 or below. Example: "m1" and (5, 70, -3) give "m1|5|70|-3".
     */
    private static String sharedSpawnKey(String matchId, OnlineMatchClient.RuntimeSnapshot snapshot) {
        String safeMatchId = matchId == null ? "" : matchId.trim();
        if (safeMatchId.isBlank() || snapshot == null || snapshot.sharedSpawnY() <= 0) {
            return "";
        }
        return safeMatchId + "|" + snapshot.sharedSpawnX() + "|" + snapshot.sharedSpawnY() + "|" + snapshot.sharedSpawnZ();
    }

    /**
     * Skips the start countdown once the delay-skip votes reach the number of active players, but
     * never with fewer than 2 votes. Example: 1 active player still needs 2 votes, and 3 active
     * players need 3. The skip runs on the server thread and only while the countdown is active.
     */
    private static void applySharedDelaySkip(
            Minecraft minecraft,
            OnlineMatchClient.RuntimeSnapshot snapshot) {
        if (minecraft == null || snapshot == null) {
            return;
        }

        int requiredVotes = Math.max(2, snapshot.activePlayers());
        if (snapshot.delaySkipVotes() < requiredVotes) {
            return;
        }

        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return;
        }
        server.execute(() -> {
            BingoGameData data = BingoGameData.get(server);
            if (data == null || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
                return;
            }
            if (!data.startCountdownActive) {
                return;
            }
            data.forceSkipStartCountdown(server);
        });
    }

    /**
     * In blind mode the ownership display is cleared once and then kept empty. Otherwise each slot
     * the service reports gets its owner team's projected colour, and only the local team's slots
     * are kept when the local player was found. The result is pushed only when it differs from the
     * last push.
     */
    private static void applySharedSlotOwnership(
            OnlineMatchClient.RuntimeSnapshot snapshot,
            Map<Integer, DyeColor> projectedColors,
            int selfTeamIndex) {
        if (ClientGameState.winCondition == WinCondition.BLIND) {
            if (!lastAppliedSlotOwners.isEmpty()) {
                ClientSlotOwnership.clear();
                lastAppliedSlotOwners = Map.of();
            }
            return;
        }

        Map<String, DyeColor> owners = new HashMap<>();
        if (snapshot != null && snapshot.slotOwnershipTeamIndices() != null) {
            for (Map.Entry<String, Integer> entry : snapshot.slotOwnershipTeamIndices().entrySet()) {
                String slotId = entry.getKey();
                if (slotId == null || slotId.isBlank()) {
                    continue;
                }
                int ownerTeamIndex = Math.max(0, entry.getValue());
                if (selfTeamIndex != Integer.MIN_VALUE && ownerTeamIndex != selfTeamIndex) {
                    continue;
                }
                // A team with no projected colour, for example one with no listed player, shows
                // white.
                DyeColor color = projectedColors.getOrDefault(ownerTeamIndex, DyeColor.WHITE);
                owners.put(slotId, color);
            }
        }

        if (!owners.equals(lastAppliedSlotOwners)) {
            ClientSlotOwnership.setAll(owners);
            // A copy is stored so that later comparisons are made against exactly what was pushed.
            lastAppliedSlotOwners = Map.copyOf(owners);
        }
    }

    /**
     * On the server thread, passes the service's team progress to applyOnlineTeamProgressSnapshot
     * and resends the card and slot ownership when team sync is enabled. When the team chest is
     * enabled, it also rewrites the team chest from the service's list.
     */
    private static void applySharedOnlineTeamState(
            Minecraft minecraft,
            String selfPlayerName,
            List<String> sentTeamChestSlots,
            OnlineMatchClient.RuntimeSnapshot snapshot) {
        if (minecraft == null || snapshot == null) {
            return;
        }

        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return;
        }

        server.execute(() -> {
            BingoGameData data = BingoGameData.get(server);
            if (data == null || !data.isActive() || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
                return;
            }

            ServerPlayer self = server.getPlayerList().getPlayers().stream()
                    .filter(player -> player.getGameProfile().name().equalsIgnoreCase(selfPlayerName))
                    .findFirst()
                    .orElse(server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0));
            if (self == null) {
                return;
            }

            UUID teamId = TeamData.get(server).getTeamForPlayer(self.getUUID());
            if (teamId == null) {
                return;
            }

            if (data.teamSyncEnabled) {
                data.applyOnlineTeamProgressSnapshot(teamId, new LinkedHashSet<>(snapshot.teamCompletedSlotIds()));
                BroadcastHelper.syncCard(self);
                BroadcastHelper.broadcastSlotOwnership(server);
            }

            if (data.teamChestEnabled) {
                // The chest is checked against what this request sent, not against its contents at
                // send time on a later tick.
                applyTeamChestSnapshot(TeamChestData.get(server).getChest(teamId), sentTeamChestSlots, snapshot.teamChestSlots());
            }
        });
    }

    /**
     * ClientMineState is set right away on the calling thread, while MineModeManager is updated
     * later on the server thread; with no integrated server, neither happens.
     */
    private static void applySharedMineState(
            Minecraft minecraft,
            String selfPlayerName,
            OnlineMatchClient.MineSnapshot mineSnapshot) {
        if (minecraft == null || mineSnapshot == null) {
            return;
        }

        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return;
        }

        ClientMineState.set(
                mineSnapshot.active(),
                mineSnapshot.sourceQuestIds(),
                mineSnapshot.displayNames(),
                mineSnapshot.triggeredQuestId(),
                mineSnapshot.remainingSeconds(),
                mineSnapshot.progressQuestId(),
                mineSnapshot.progress(),
                mineSnapshot.progressMax(),
                mineSnapshot.defuseQuestId(),
                mineSnapshot.defuseDisplayName());

        server.execute(() -> {
            BingoGameData data = BingoGameData.get(server);
            if (data == null || !data.isActive() || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
                return;
            }

            ServerPlayer self = server.getPlayerList().getPlayers().stream()
                    .filter(player -> player.getGameProfile().name().equalsIgnoreCase(selfPlayerName))
                    .findFirst()
                    .orElse(server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0));
            if (self == null) {
                return;
            }

            MineModeManager.applyOnlineSharedState(server, self.getUUID(), mineSnapshot);
        });
    }

    /**
     * Shows or clears the power-slot HUD state, starts the wheel animation once for each new
     * positive resolution nonce, and passes the snapshot to PowerSlotManager on the server thread.
     */
    private static void applySharedPowerSlotState(
            Minecraft minecraft,
            String selfPlayerName,
            OnlineMatchClient.PowerSlotSnapshot powerSlotSnapshot) {
        if (minecraft == null || powerSlotSnapshot == null) {
            return;
        }

        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return;
        }

        if (powerSlotSnapshot.active() && powerSlotSnapshot.slotId() != null && !powerSlotSnapshot.slotId().isBlank()) {
            ClientPowerSlotState.set(true, powerSlotSnapshot.slotId(), powerSlotSnapshot.displayName(), powerSlotSnapshot.remainingSeconds());
        } else {
            ClientPowerSlotState.clear();
        }

        // A nonce of 0 or below never starts the animation. Example: nonces 3, 3, 4 across three
        // answers start the wheel twice.
        if (powerSlotSnapshot.resolutionNonce() > 0
                && powerSlotSnapshot.resolutionNonce() != lastAppliedPowerResolutionNonce) {
            lastAppliedPowerResolutionNonce = powerSlotSnapshot.resolutionNonce();
            ClientPowerSlotWheelAnimation.start(powerSlotSnapshot.buffResult());
        }

        server.execute(() -> {
            BingoGameData data = BingoGameData.get(server);
            if (data == null || !data.isActive() || data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
                return;
            }

            ServerPlayer self = server.getPlayerList().getPlayers().stream()
                    .filter(player -> player.getGameProfile().name().equalsIgnoreCase(selfPlayerName))
                    .findFirst()
                    .orElse(server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0));
            if (self == null) {
                return;
            }

            PowerSlotManager.applyOnlineSharedState(server, self.getUUID(), selfPlayerName, powerSlotSnapshot);
        });
    }

    // Each slot is encoded as "itemId|count", or "" when empty.
    private static List<String> serializeTeamChest(SimpleContainer chest) {
        // Produces one entry per container slot, in order, so a non-null chest always gives a list
        // as long as the chest; a null chest gives an empty list.
        List<String> slots = new ArrayList<>();
        if (chest == null) {
            return slots;
        }
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (stack == null || stack.isEmpty()) {
                slots.add("");
                continue;
            }
            // Any error while reading the registry key turns that slot into an empty entry.
            try {
                String itemId = ForgeRegistries.ITEMS.getKey(stack.getItem()) == null
                        ? ""
                        : ForgeRegistries.ITEMS.getKey(stack.getItem()).toString();
                if (itemId.isBlank()) {
                    slots.add("");
                } else {
                    // Only the item id and count are kept, and a count below 1 is written as 1.
                    // Example: five oak logs become "minecraft:oak_log|5".
                    slots.add(itemId + "|" + Math.max(1, stack.getCount()));
                }
            } catch (Throwable ignored) {
                slots.add("");
            }
        }
        return slots;
    }

    private static void applyTeamChestSnapshot(SimpleContainer chest, List<String> sentSlots, List<String> encodedSlots) {
        if (chest == null) {
            return;
        }
        // Encoded the same way as the sent list, so the two lists can be compared entry by entry.
        List<String> current = serializeTeamChest(chest);
        // Contents changed since the request was sent are newer than its answer; the next sync
        // sends them.
        if (!current.equals(sentSlots)) {
            return;
        }
        List<String> source = encodedSlots == null ? List.of() : encodedSlots;
        int size = chest.getContainerSize();
        // Slots past the end of the list are cleared, and extra entries are ignored. A slot that
        // already holds what the entry lists keeps its stack, with its name, enchantments and damage.
        for (int i = 0; i < size; i++) {
            String encoded = i < source.size() ? source.get(i) : "";
            if (!current.get(i).equals(encoded)) {
                chest.setItem(i, decodeChestStack(encoded));
            }
        }
        // setChanged is called whenever the comparison above passed, even if no slot actually
        // changed.
        chest.setChanged();
    }

    /**
     * Reverses one serializeTeamChest entry: "id|count" gives a plain stack of that item. The
     * count defaults to 1 and is raised to at least 1, and a blank entry, a null item or any error
     * gives an empty stack. Example: "minecraft:stone|0" decodes to one stone.
     */
    private static ItemStack decodeChestStack(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return ItemStack.EMPTY;
        }
        try {
            // Only the first "|" splits the entry, so the count part is everything after it.
            String[] parts = encoded.split("\\|", 2);
            if (parts.length == 0 || parts[0].isBlank()) {
                return ItemStack.EMPTY;
            }

            Item item = ForgeRegistries.ITEMS.getValue(IdUtil.id(parts[0]));
            if (item == null) {
                return ItemStack.EMPTY;
            }
            int count = 1;
            if (parts.length > 1) {
                try {
                    count = Math.max(1, Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                    count = 1;
                }
            }
            return new ItemStack(item, count);
        } catch (Throwable ignored) {
            return ItemStack.EMPTY;
        }
    }
}
