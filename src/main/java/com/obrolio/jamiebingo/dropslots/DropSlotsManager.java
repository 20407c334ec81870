/*
 * Runs the server side of the Drop Slots mode, where objective tiles are dropped onto each team's
 * board on a schedule. The tick handler creates the boards once participants have teams, copies
 * game eliminations into them, advances the shared state, rolls new tiles through rollTile and
 * completes finished quest tiles. complete is the path for a single finished objective. Both paths
 * apply modifier effects, resolve eliminations and then push per-player views with syncAll. All
 * methods read and write the one DropSlotsState held in BingoGameData.
 */
package com.obrolio.jamiebingo.dropslots;

import com.google.gson.Gson;
import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.BingoWinEvaluator;
import com.obrolio.jamiebingo.bingo.ConfigurableCardGenerator;
import com.obrolio.jamiebingo.bingo.DifficultyManager;
import com.obrolio.jamiebingo.bingo.ResolvedSlot;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.data.TeamScoreData;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Board;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.ChainStep;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Claim;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Completion;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Modifier;
import com.obrolio.jamiebingo.dropslots.DropSlotsState.Tile;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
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
import java.util.StringJoiner;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class DropSlotsManager {
    /**
     * Shared Gson instance, used to decode saved state in read and to encode the state and
     * claim-effect payloads sent to clients.
     */
    public static final Gson JSON = new Gson();

    private DropSlotsManager() {
    }

    /**
     * Returns the parsed state only when boards, used, every board, its tile list and each tile id
     * are non-null, after clamping its settings. Malformed JSON, a null result or any failed check
     * yields a fresh default DropSlotsState instead of throwing.
     */
    public static DropSlotsState read(String json) {
        try {
            DropSlotsState state = JSON.fromJson(json, DropSlotsState.class);
            if (state != null && state.boards != null && state.used != null
                    && state.boards.values().stream().allMatch(board -> board != null && board.tiles != null
                    && board.tiles.stream().allMatch(tile -> tile != null && tile.id != null))) {
                state.clampSettings();
                return state;
            }
        } catch (RuntimeException ignored) {
        }
        return new DropSlotsState();
    }

    /**
     * Builds the bingo card shown for one team: a square card sized to the larger board dimension.
     * It stays empty for a null team, a missing board or a board that is out.
     */
    public static BingoCard card(BingoGameData data, UUID team) {
        DropSlotsState state = data.dropSlots;
        BingoCard card = new BingoCard(Math.max(state.width, state.height));
        Board board = team == null ? null : state.boards.get(team.toString());
        if (board == null || board.out) return card;
        int visible = 0;
        // Tiles with a negative y or the locked flag are skipped, and the rest are packed row by
        // row in list order. With size 5, visible index 6 goes to 6 % 5 = 1, 6 / 5 = 1.
        for (Tile tile : board.tiles) {
            if (tile.y < 0 || tile.locked) continue;
            card.setSlot(visible % card.getSize(), visible / card.getSize(), new BingoSlot(tile.id, tile.name, tile.category, tile.rarity));
            visible++;
        }
        return card;
    }

    /**
     * Returns false and changes nothing when completeWithEffects rejects the id. Otherwise
     * modifier effects run first, then one point goes to the team and player and scores and the
     * sound go out. Eliminations are checked only after those changes, before the final sync and
     * save mark.
     */
    public static boolean complete(MinecraftServer server, BingoGameData data, UUID team, UUID player, String id) {
        DropSlotsState state = data.dropSlots;
        Completion completion = state.completeWithEffects(team.toString(), id);
        if (completion == null) return false;
        applyChainEffects(server, data, team, completion);
        TeamScoreData.get(server).award(team, player, 1);
        BroadcastHelper.broadcastTeamScores(server);
        data.playSlotCompletionSound(server, team);
        resolveEliminations(server, data);
        syncAll(server, data);
        SavedDataUtil.markDirty(data);
        return true;
    }

    /**
     * Announces each claimed modifier in chat, fires the +1 attack, and sends the claim animation
     * to every online player, not only to participants.
     */
    private static void applyChainEffects(MinecraftServer server, BingoGameData data, UUID team, Completion completion) {
        DropSlotsState state = data.dropSlots;
        TeamData.TeamInfo info = TeamData.get(server).getTeams().stream().filter(t -> t.id.equals(team)).findFirst().orElse(null);
        // A color name such as light_blue becomes "Team light blue". Without team info or a color,
        // the plain label and the fixed color 0x9BE7E1 are used, and the mask keeps only the RGB
        // bits.
        String teamName = info != null && info.color != null ? "Team " + info.color.getName().replace('_', ' ') : "Team";
        int teamColor = info != null && info.color != null ? info.color.getTextColor() & 0xFFFFFF : 0x9BE7E1;
        for (Claim claim : completion.claims()) {
            // A claim at depth 0 gets no suffix; depth 1 prints CHAIN x2 and depth 2 prints CHAIN
            // x3.
            BroadcastHelper.broadcast(server, Component.literal("[Drop Slots] " + teamName + " triggered the " + claim.tile().modifier().label + " modifier" + (claim.depth() > 0 ? " - CHAIN x" + (claim.depth() + 1) : "") + "!"));
            // The +1 attack runs only while at least one other team's board is still in. Its new
            // tiles come from rollTile, using the index the state passes in.
            if (claim.tile().modifier() == Modifier.PLUS_ONE && state.boards.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(team.toString()) && !entry.getValue().out)) {
                state.attackNext(team.toString(), index -> rollTile(server, data, index));
            }
        }
        // The packet is also sent when no claim happened but a bonus was removed.
        if (!completion.claims().isEmpty() || completion.removedBonus() != null) {
            DropSlotsClaimEffect effect = new DropSlotsClaimEffect(
                state.seed,
                team.toString(),
                teamName,
                teamColor,
                completion.claims(),
                completion.removals()
            );
            for (ServerPlayer viewer : ServerPlayerListUtil.getPlayers(server)) {
                NetworkHandler.sendToPlayer(viewer, new PacketDropSlotsClaim(JSON.toJson(effect)));
            }
        }
    }

    /**
     * Sends one player a trimmed copy of the state: all settings and timers, but only a single
     * board, stored under the key view. That board belongs to the viewer's own team or, for a
     * spectator, to the watched player's team.
     */
    public static void sync(ServerPlayer player, BingoGameData data) {
        DropSlotsState view = new DropSlotsState();
        DropSlotsState state = data.dropSlots;
        view.width = state.width;
        view.height = state.height;
        view.intervalSeconds = state.intervalSeconds;
        view.speedTenths = state.speedTenths;
        view.modifiersEnabled = state.modifiersEnabled;
        view.modifierChancePercent = state.modifierChancePercent;
        view.attackSequence = state.attackSequence;
        view.rampMode = state.rampMode;
        view.rampStrengthPercent = state.rampStrengthPercent;
        view.dropProgress = state.dropProgress;
        view.sharedSequence = state.sharedSequence;
        view.seed = state.seed;
        view.started = state.started;
        view.finished = state.finished;
        view.elapsed = state.elapsed;
        view.nextDrop = state.nextDrop;
        view.sequence = state.sequence;

        MinecraftServer server = EntityServerUtil.getServer(player);
        UUID actual = EntityUtil.getUUID(player);
        UUID watched = data.isSpectator(actual) ? data.getSpectatorViewTarget(actual) : null;
        // A spectator with no view target falls back to their own UUID for the team lookup.
        UUID team = TeamData.get(server).getTeamForPlayer(watched == null ? actual : watched);
        Board own = team == null ? null : state.boards.get(team.toString());
        // An empty viewTeam marks a viewer without a team, and the board map then stays empty.
        view.viewTeam = team == null ? "" : team.toString();
        if (own != null) view.boards.put("view", own);
        // The flag is true only while the game is active with the Drop Slots win condition.
        NetworkHandler.sendToPlayer(player, new PacketDropSlotsState(
                data.winCondition == WinCondition.DROP_SLOTS && data.active,
                JSON.toJson(view)
        ));
    }

    public static void syncAll(MinecraftServer server, BingoGameData data) {
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) sync(player, data);
    }

    /**
     * Returns the game difficulty unchanged unless the rarity ramp is on. Otherwise it takes base
     * weights (the difficulty's rarity percentages, or six 1s when rarity logic is off), reshapes
     * them with rarityWeights and encodes them as a custom string, e.g. weights 1.0 and 2.0 give
     * custom:1.0,2.0.
     */
    private static String rampedDifficulty(BingoGameData data) {
        if (!data.dropSlots.rarityRampEnabled()) return data.difficulty;
        double[] base = data.rarityLogicEnabled
                ? DifficultyManager.rarityPercentages(data.difficulty)
                : new double[]{1, 1, 1, 1, 1, 1};
        StringJoiner joiner = new StringJoiner(",", "custom:", "");
        for (double weight : data.dropSlots.rarityWeights(base)) joiner.add(Double.toString(weight));
        return joiner.toString();
    }

    private static Tile rollTile(MinecraftServer server, BingoGameData data, long index) {
        DropSlotsState state = data.dropSlots;
        // Excluded ids are the blacklist, every id already used, and everything held by
        // participants whose team board is still in, so a new tile is not one those players
        // already carry.
        Set<String> ineligible = new HashSet<>(data.dropSlotsBlacklist());
        ineligible.addAll(state.used);
        // The generator is seeded from the drop index. The same Random is reused across attempts,
        // so each retry draws new values.
        long seed = state.objectiveSeedFor(index);
        Random random = new Random(seed);
        for (ServerPlayer player : data.getParticipantPlayers(server)) {
            UUID team = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
            Board board = team == null ? null : state.boards.get(team.toString());
            if (board == null || board.out) continue;
            ineligible.addAll(DropSlotEligibility.inventory(player).keySet());
        }
        // Allows up to 256 picks. A pick that is already used or judged unsafe is added to the
        // excluded set and the loop tries again; after 256 rejections the method returns null.
        for (int attempt = 0; attempt < 256; attempt++) {
            ResolvedSlot resolved = ConfigurableCardGenerator.rollResolvedSlot(
                data,
                server,
                new HashSet<>(),
                new HashMap<>(),
                rampedDifficulty(data),
                data.composition,
                data.questPercent,
                ineligible,
                random
            );
            // When the ramped weights yield nothing, one retry uses flat weights across all six
            // rarities before the roll counts as failed.
            if (resolved == null && state.rarityRampEnabled()) {
                resolved = ConfigurableCardGenerator.rollResolvedSlot(
                    data,
                    server,
                    new HashSet<>(),
                    new HashMap<>(),
                    "custom:1,1,1,1,1,1",
                    data.composition,
                    data.questPercent,
                    ineligible,
                    random
                );
            }
            // A null result or null id ends the search at once rather than using up the remaining
            // attempts.
            if (resolved == null || resolved.id == null) return null;
            if (!state.used.contains(resolved.id)
                && !DropSlotEligibility.unsafe(server, data, resolved.id)) {
                Tile tile = new Tile();
                tile.id = resolved.id;
                tile.name = resolved.name;
                tile.category = resolved.category;
                tile.rarity = resolved.rarity;
                return tile;
            }
            ineligible.add(resolved.id);
        }
        return null;
    }

    /**
     * Does nothing before the start or after the finish. Boards marked out are first reported to
     * the game as eliminated. The game then ends when no board is left, or when exactly one of
     * several boards is left, in which case that team is handed the win.
     */
    private static void resolveEliminations(MinecraftServer server, BingoGameData data) {
        DropSlotsState state = data.dropSlots;
        if (state.finished || !state.started) return;
        state.boards.forEach((id, board) -> {
            if (board.out && !data.isTeamEliminated(UUID.fromString(id))) {
                data.eliminateDropSlotsTeam(server, UUID.fromString(id));
            }
        });
        List<Map.Entry<String, Board>> alive = state.boards.entrySet().stream().filter(entry -> !entry.getValue().out).toList();
        if (alive.isEmpty()) {
            state.finished = true;
            data.dropSlotsAllOut(server);
        } else if (state.boards.size() > 1 && alive.size() == 1) {
            state.finished = true;
            BingoWinEvaluator.forceEliminationWin(server, UUID.fromString(alive.get(0).getKey()));
        }
        if (state.finished) state.advanceChains();
    }

    /**
     * Runs after every server tick, only while a Drop Slots game is active, past its countdown,
     * and neither finished nor ending.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        BingoGameData data = BingoGameData.get(server);
        DropSlotsState state = data.dropSlots;
        if (data.winCondition != WinCondition.DROP_SLOTS || !data.active || data.startCountdownActive || data.gameStartTick < 0 || state.finished || data.pendingWinEndActive || data.stopGamePending) return;
        // Boards are created on the first eligible tick. ensureAssigned may put unassigned
        // participants on a team, and the ordered set keeps first-seen team order without
        // duplicates. With no team yet, the tick waits.
        if (!state.started) {
            Set<String> teams = new LinkedHashSet<>();
            for (ServerPlayer player : data.getParticipantPlayers(server)) {
                UUID team = TeamData.get(server).ensureAssigned(player);
                if (team != null) teams.add(team.toString());
            }
            if (teams.isEmpty()) return;
            state.start(teams);
        }
        // Eliminations recorded by the game are copied into board.out before the state advances;
        // a board newly out is resolved at once (the last board standing wins).
        long outBefore = state.boards.values().stream().filter(board -> board.out).count();
        state.boards.forEach((id, board) -> {
            if (data.isTeamEliminated(UUID.fromString(id))) board.out = true;
        });
        if (state.boards.values().stream().filter(board -> board.out).count() > outBefore) {
            resolveEliminations(server, data);
            syncAll(server, data);
            if (state.finished) return;
        }
        // The state advances one tick. Chain steps due now then get the same effects as a direct
        // completion, followed by elimination checks, a sync and a save mark.
        state.tick();
        List<ChainStep> chainSteps = state.advanceChains();
        for (ChainStep step : chainSteps) {
            applyChainEffects(server, data, UUID.fromString(step.team()), step.completion());
        }
        if (!chainSteps.isEmpty()) {
            resolveEliminations(server, data);
            syncAll(server, data);
            SavedDataUtil.markDirty(data);
        }
        if (state.finished) return;

        // Progress is tracked each tick for every participant's quest tiles that have y >= 0 and
        // are not locked.
        for (ServerPlayer player : data.getParticipantPlayers(server)) {
            UUID team = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
            Board board = team == null ? null : state.boards.get(team.toString());
            if (board == null) continue;
            for (Tile tile : board.tiles) {
                if (tile.id.startsWith("quest.") && tile.y >= 0 && !tile.locked) DropQuestTracker.progress(player, tile.id);
            }
        }

        if (state.elapsed >= state.nextDrop) {
            // A failed drop is retried one second later; the rest of the tick's work still runs.
            if (state.scheduledDrop(index -> rollTile(server, data, index))) {
                // After a successful drop, eliminations are re-checked before the sync.
                resolveEliminations(server, data);
                syncAll(server, data);
            } else {
                // dropProgress is set to interval × 20 minus 20 × rate multiplier: an interval of
                // 10 s at multiplier 1.5 gives 200 - 30 = 170.
                state.dropProgress = Math.max(0, state.intervalSeconds * 20D - 20D * state.dropRateMultiplier());
                state.nextDrop = state.elapsed + 20;
                syncAll(server, data);
            }
        }

        // Once every 20 elapsed ticks, each participant on a live board has quest tiles completed
        // from team progress, and then their progress display is refreshed.
        if (state.elapsed % 20 == 0) for (ServerPlayer player : data.getParticipantPlayers(server)) {
            UUID team = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(player));
            Board board = team == null ? null : state.boards.get(team.toString());
            if (board == null || board.out) continue;
            // Iterates over a copy, so completing a quest can change board.tiles without
            // disturbing this loop.
            for (Tile tile : new ArrayList<>(board.tiles)) {
                if (tile.y < 0 || tile.locked || !tile.id.startsWith("quest.")) continue;
                Integer max = QuestTracker.getQuestMax(tile.id);
                // A quest counts as done only with a positive known maximum and team progress at
                // or above it; e.g. max 5 with progress 5 completes it.
                if (max != null && max > 0 && QuestTracker.getTeamProgress(server, team, tile.id) >= max) {
                    QuestTracker.complete(player, tile.id);
                }
            }
            BroadcastHelper.syncProgress(player);
        }
        // Views go out every 5 elapsed ticks and a save is marked every 20, on top of the syncs
        // after each event above.
        if (state.elapsed % 5 == 0) syncAll(server, data);
        if (state.elapsed % 20 == 0) SavedDataUtil.markDirty(data);
    }
}
