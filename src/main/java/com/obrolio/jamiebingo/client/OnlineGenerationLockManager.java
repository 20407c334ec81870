/*
 * Decides whether the local client should be held on the online world-generation screen during an
 * online match, and builds the status and settings text that screen can show. It reads the
 * integrated server's BingoGameData together with client-side countdown, casino phase, split-draft
 * and runtime-sync state, and keeps no state of its own. tick opens or closes the screen from
 * shouldLock, and shouldLockNow gives other code the same answer. shouldLock first applies
 * exclusions: an ended match, a start countdown, a draft or reroll phase, or a ready reroll
 * bootstrap. It then locks for world regeneration, a pending match start, or any of three
 * barriers: draft, general sync and shared spawn. Without an integrated server nothing is locked.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.client.casino.ClientCasinoState;
import com.obrolio.jamiebingo.client.screen.OnlineWorldGenerationScreen;
import com.obrolio.jamiebingo.data.BingoGameData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

public final class OnlineGenerationLockManager {
    private OnlineGenerationLockManager() {
    }

    /**
     * With no client, server or game data this returns before touching the screen, so a generation
     * screen that is already open stays open in that case.
     */
    public static void tick(Minecraft client) {
        if (client == null) {
            return;
        }
        MinecraftServer server = client.getSingleplayerServer();
        if (server == null) {
            return;
        }
        BingoGameData data = BingoGameData.get(server);
        if (data == null) {
            return;
        }

        if (!shouldLock(data)) {
            // Only the generation screen is closed here, so any other screen the player has open
            // is left alone.
            if (ClientMinecraftUtil.getScreen(client) instanceof OnlineWorldGenerationScreen) {
                ClientMinecraftUtil.setScreen(client, null);
            }
            return;
        }

        // The instanceof check keeps an open generation screen from being replaced by a fresh
        // instance on every call.
        if (!(ClientMinecraftUtil.getScreen(client) instanceof OnlineWorldGenerationScreen)) {
            ClientMinecraftUtil.setScreen(client, new OnlineWorldGenerationScreen());
        }
    }

    /**
     * Makes the same decision as tick, but through the global client instance, and returns false
     * when the client, server or data is missing.
     */
    public static boolean shouldLockNow() {
        Minecraft client = ClientMinecraftUtil.getMinecraft();
        if (client == null) {
            return false;
        }
        MinecraftServer server = client.getSingleplayerServer();
        if (server == null) {
            return false;
        }
        BingoGameData data = BingoGameData.get(server);
        return data != null && shouldLock(data);
    }

    /**
     * The queued-regeneration line does not return, so it can be followed by another block. For
     * example, if regeneration is queued, not yet in progress and a match start is pending, the
     * result is the queued line followed by the two finalizing lines. The other blocks are tried
     * in the same order as the lock reasons in shouldLock.
     */
    public static List<String> buildStatusLines() {
        List<String> lines = new ArrayList<>();
        Minecraft client = ClientMinecraftUtil.getMinecraft();
        MinecraftServer server = client == null ? null : client.getSingleplayerServer();
        BingoGameData data = server == null ? null : BingoGameData.get(server);
        // A missing client, server or data all give this single line.
        if (data == null) {
            lines.add("Waiting for local server...");
            return lines;
        }

        if (data.worldRegenQueued) {
            lines.add("Queued dimension regeneration...");
        }
        if (data.worldRegenInProgress) {
            lines.add(stageLine(data.worldRegenStage));
            appendSpawnProgressLine(lines, data);
            lines.add("Please wait while the shared world is generated.");
            return lines;
        }

        if (data.pendingOnlineMatchStart) {
            lines.add("Finalizing shared online match...");
            lines.add("Loading published world seed and card data...");
            return lines;
        }

        if (isDraftBarrier(data)) {
            int synced = OnlineSplitDraftManager.syncedPlayerCount();
            int required = requiredPlayerCount();
            lines.add("Waiting for players to finish preloading...");
            lines.add("Players ready: " + synced + "/" + required);
            // isDraftBarrier holds while too few players are synced or the draft choices are not
            // ready. When the count is already met, the remaining wait is for the draft state, so
            // this extra line is shown.
            if (synced >= required) {
                lines.add("Syncing online draft state...");
            }
            return lines;
        }

        if (isGeneralOnlineSyncBarrier(data)) {
            int synced = OnlineSplitDraftManager.syncedPlayerCount();
            int required = requiredPlayerCount();
            lines.add("Waiting for players to finish preloading...");
            lines.add("Players ready: " + synced + "/" + required);
            appendSpawnProgressLine(lines, data);
            lines.add("Holding world start until both clients are synced.");
            return lines;
        }

        if (isSharedSpawnBarrier(data)) {
            // Any gameStartTick other than -1 selects the finalizing text. At -1 the players are
            // still being aligned.
            lines.add(data.gameStartTick != -1
                ? "Finalizing shared world spawn..."
                : "Aligning players to shared release point...");
            appendSharedSpawnLine(lines);
            lines.add("Waiting for both players to spawn at the same coordinates.");
            return lines;
        }

        lines.add("Preparing online match...");
        return lines;
    }

    /**
     * Settings lines come from the cached active match and do not need game data. A null data only
     * affects the mode fallback.
     */
    public static List<String> buildSettingsLines() {
        Minecraft client = ClientMinecraftUtil.getMinecraft();
        MinecraftServer server = client == null ? null : client.getSingleplayerServer();
        BingoGameData data = server == null ? null : BingoGameData.get(server);
        List<String> lines = new ArrayList<>();
        appendSettingsLines(lines, data);
        return lines;
    }

    /**
     * Cleaned settings lines from the active match take precedence. Only when none remain is a
     * single "Mode:" line added, and an empty or blank label adds nothing.
     */
    private static void appendSettingsLines(List<String> lines, BingoGameData data) {
        List<String> settings = resolvedSettingsLines(data);
        if (!settings.isEmpty()) {
            lines.addAll(settings);
            return;
        }
        String mode = selectedModeLabel(data);
        if (mode != null && !mode.isBlank()) {
            lines.add("Mode: " + mode);
        }
    }

    /**
     * Each settings line is trimmed, and null or blank lines are dropped. The result is an
     * immutable list, and it is empty when there is no active match or nothing survives the
     * filter.
     */
    private static List<String> resolvedSettingsLines(BingoGameData data) {
        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (activeMatch != null && activeMatch.settingsLines() != null && !activeMatch.settingsLines().isEmpty()) {
            List<String> filtered = new ArrayList<>();
            for (String line : activeMatch.settingsLines()) {
                if (line == null) {
                    continue;
                }
                String trimmed = line.trim();
                if (trimmed.isBlank()) {
                    continue;
                }
                filtered.add(trimmed);
            }
            if (filtered.isEmpty()) {
                return List.of();
            }
            return List.copyOf(filtered);
        }
        return List.of();
    }

    /**
     * The prefix match ignores case, and the first non-blank value wins. For example, "  mode:
     * Blind " trims to "mode:  Blind", substring(5) gives "  Blind", and the result is "Blind".
     * Without such a line the label comes from the win condition, and any other condition gives an
     * empty string.
     */
    private static String selectedModeLabel(BingoGameData data) {
        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (activeMatch != null && activeMatch.settingsLines() != null) {
            for (String line : activeMatch.settingsLines()) {
                if (line == null) {
                    continue;
                }
                String trimmed = line.trim();
                if (!trimmed.regionMatches(true, 0, "Mode:", 0, 5)) {
                    continue;
                }
                String value = trimmed.substring(5).trim();
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        if (data == null) {
            return "";
        }
        return switch (data.winCondition) {
            case LINE -> "Line";
            case BLIND -> "Blind";
            case FULL -> "Full";
            default -> "";
        };
    }

    /**
     * Exclusions are checked before lock reasons, so they override them. For example, during a
     * start countdown even an in-progress regeneration does not lock.
     */
    private static boolean shouldLock(BingoGameData data) {
        if (data == null) {
            return false;
        }

        boolean hasOnlineMatch = data.activeOnlineMatchId != null && !data.activeOnlineMatchId.isBlank();
        if (!hasOnlineMatch) {
            return false;
        }

        // A match that has ended (its id stays for the final report) locks nothing.
        if (!data.isRunningOrPending()) {
            return false;
        }

        if (ClientStartCountdown.isActive()) {
            return false;
        }

        if (ClientCasinoState.isDraftPhase()) {
            return false;
        }

        if (ClientCasinoState.isRerollPhase()) {
            return false;
        }

        // The lock is released once the player stands at the aligned shared spawn in a
        // reroll-enabled match that is not casino mode 2.
        if (isPureRerollBootstrapReady(data)) {
            return false;
        }

        // Regeneration and a pending start lock regardless of the barriers below.
        if (data.worldRegenQueued || data.worldRegenInProgress || data.pendingOnlineMatchStart) {
            return true;
        }

        if (isDraftBarrier(data)) {
            return true;
        }

        if (isGeneralOnlineSyncBarrier(data)) {
            return true;
        }

        if (isSharedSpawnBarrier(data)) {
            return true;
        }

        return false;
    }

    /**
     * Applies only to casino mode 2, and only until the draft is finished. It holds while fewer
     * than the required players are synced, or while the draft choices are not ready. It does not
     * check the draft or reroll phase itself: shouldLock does that first, but buildStatusLines
     * calls it directly.
     */
    private static boolean isDraftBarrier(BingoGameData data) {
        if (data == null) {
            return false;
        }
        if (data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
            return false;
        }
        if (data.casinoMode != 2) {
            return false;
        }
        if (ClientStartCountdown.isActive()) {
            return false;
        }
        if (OnlineSplitDraftManager.isDraftFinished()) {
            return false;
        }
        int required = requiredPlayerCount();
        return OnlineSplitDraftManager.syncedPlayerCount() < required
            || !OnlineSplitDraftManager.hasDraftChoicesReady();
    }

    /**
     * In casino mode 2 this barrier stays off until the draft finishes, leaving the earlier period
     * to isDraftBarrier. It also drops once a start tick is set and the spawn is aligned. A
     * required count of 1 or less never blocks. Otherwise it compares against the split-draft
     * manager's synced count, not the runtime snapshot's.
     */
    private static boolean isGeneralOnlineSyncBarrier(BingoGameData data) {
        if (data == null) {
            return false;
        }
        if (ClientStartCountdown.isActive()) {
            return false;
        }
        if (ClientCasinoState.isDraftPhase()) {
            return false;
        }
        if (ClientCasinoState.isRerollPhase()) {
            return false;
        }
        if (isPureRerollBootstrapReady(data)) {
            return false;
        }
        if (data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
            return false;
        }
        if (data.casinoMode == 2 && !OnlineSplitDraftManager.isDraftFinished()) {
            return false;
        }
        if (data.gameStartTick != -1 && OnlineMatchRuntimeSync.isSharedSpawnAligned(data)) {
            return false;
        }

        int required = requiredPlayerCount();
        if (required <= 1) {
            return false;
        }

        return OnlineSplitDraftManager.syncedPlayerCount() < required;
    }

    /**
     * Missing information keeps this barrier up: no snapshot, no shared spawn yet, too few synced
     * players, or no local player. It is released only when the player is within Manhattan
     * distance 1 of the shared spawn. For example, with spawn (100,64,-20) a player at
     * (101,64,-20) is at distance 1 and released, while one at (101,65,-20) is at distance 2 and
     * held.
     */
    private static boolean isSharedSpawnBarrier(BingoGameData data) {
        if (data == null) {
            return false;
        }
        if (data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
            return false;
        }
        if (ClientCasinoState.isDraftPhase()) {
            return false;
        }
        if (ClientCasinoState.isRerollPhase()) {
            return false;
        }
        if (isPureRerollBootstrapReady(data)) {
            return false;
        }
        // This uses the game data's countdown flag, where shouldLock uses ClientStartCountdown.
        if (data.startCountdownActive) {
            return false;
        }
        if (data.gameStartTick != -1 && OnlineMatchRuntimeSync.isSharedSpawnAligned(data)) {
            return false;
        }

        OnlineMatchClient.RuntimeSnapshot snapshot = OnlineMatchRuntimeSync.currentRuntimeSnapshot();
        if (snapshot == null) {
            return true;
        }

        // A sharedSpawnY of 0 or below counts as no shared spawn published yet.
        if (snapshot.sharedSpawnY() <= 0) {
            return true;
        }

        int required = requiredPlayerCount();
        int syncedCount = snapshot.syncedPlayerCount();
        // With one required player the synced count is not checked.
        if (required > 1 && syncedCount < required) {
            return true;
        }

        Minecraft client = ClientMinecraftUtil.getMinecraft();
        LocalPlayer player = client == null ? null : ClientMinecraftUtil.getPlayer();
        if (player == null) {
            return true;
        }

        BlockPos expected = new BlockPos(snapshot.sharedSpawnX(), snapshot.sharedSpawnY(), snapshot.sharedSpawnZ());
        return player.blockPosition().distManhattan(expected) > 1;
    }

    /**
     * A positive target count from the active match wins. Otherwise the split-draft manager's
     * expected count is used, floored at 1, so a target of 0 with an expected count of 0 gives 1.
     */
    private static int requiredPlayerCount() {
        OnlineMatchClient.ActiveMatch activeMatch = OnlineMatchClient.cachedSnapshot().activeMatch();
        if (activeMatch != null && activeMatch.targetPlayerCount() > 0) {
            return activeMatch.targetPlayerCount();
        }
        return Math.max(1, OnlineSplitDraftManager.expectedPlayerCount());
    }

    /**
     * Matching trims and lower-cases the stage, so " Saving " maps to "Saving player data...".
     * Null, empty or unknown stages give the generic line.
     */
    static String stageLine(String stage) {
        String normalized = stage == null ? "" : stage.trim().toLowerCase();
        return switch (normalized) {
            case "queued" -> "Queued world regeneration...";
            case "starting" -> "Starting world regeneration...";
            case "moving_players" -> "Moving players to lobby...";
            case "saving" -> "Saving player data...";
            case "waiting_recreate" -> "Waiting for lobby transfer...";
            case "unloading" -> "Unloading old dimensions...";
            case "deleting" -> "Deleting old chunks...";
            case "recreating" -> "Creating fresh dimensions...";
            case "preloading" -> "Preloading start area...";
            default -> "Preparing shared world...";
        };
    }

    /**
     * X = 0, Z = 0 with Y ≤ 0 is treated as an unset spawn and skipped. Any other combination is
     * shown, so (0,64,0) appears.
     */
    private static void appendSpawnProgressLine(List<String> lines, BingoGameData data) {
        if (data == null) {
            return;
        }
        if (data.gameStartSpawnX == 0 && data.gameStartSpawnY <= 0 && data.gameStartSpawnZ == 0) {
            return;
        }
        lines.add("Spawn: " + data.gameStartSpawnX + ", " + data.gameStartSpawnY + ", " + data.gameStartSpawnZ);
    }

    /**
     * Uses the same Y > 0 test as the barriers to decide whether the shared spawn is known.
     */
    private static void appendSharedSpawnLine(List<String> lines) {
        OnlineMatchClient.RuntimeSnapshot snapshot = OnlineMatchRuntimeSync.currentRuntimeSnapshot();
        if (snapshot != null && snapshot.sharedSpawnY() > 0) {
            lines.add("Shared spawn: " + snapshot.sharedSpawnX() + ", " + snapshot.sharedSpawnY() + ", " + snapshot.sharedSpawnZ());
            return;
        }
        lines.add("Shared spawn: waiting for first player to finish spawning...");
    }

    /**
     * Returns true only when every condition holds: a match that is not casino mode 2 with
     * rerolls, no countdown, a published shared spawn, all required players synced, and the player
     * within distance 1 of an aligned spawn. Unlike the shared-spawn barrier, missing information
     * here yields false, so it never releases the lock on incomplete data.
     */
    private static boolean isPureRerollBootstrapReady(BingoGameData data) {
        if (data == null) {
            return false;
        }
        if (data.activeOnlineMatchId == null || data.activeOnlineMatchId.isBlank()) {
            return false;
        }
        if (data.casinoMode == 2) {
            return false;
        }
        if (data.rerollsPerPlayer <= 0) {
            return false;
        }
        if (data.startCountdownActive) {
            return false;
        }

        OnlineMatchClient.RuntimeSnapshot snapshot = OnlineMatchRuntimeSync.currentRuntimeSnapshot();
        if (snapshot == null) {
            return false;
        }
        if (snapshot.sharedSpawnY() <= 0) {
            return false;
        }

        int required = requiredPlayerCount();
        // There is no required > 1 guard here, so even with one required player the snapshot must
        // report at least that many synced.
        if (snapshot.syncedPlayerCount() < required) {
            return false;
        }

        Minecraft client = ClientMinecraftUtil.getMinecraft();
        LocalPlayer player = client == null ? null : ClientMinecraftUtil.getPlayer();
        if (player == null) {
            return false;
        }
        BlockPos expected = new BlockPos(snapshot.sharedSpawnX(), snapshot.sharedSpawnY(), snapshot.sharedSpawnZ());
        return player.blockPosition().distManhattan(expected) <= 1
            && OnlineMatchRuntimeSync.isSharedSpawnAligned(data);
    }
}
