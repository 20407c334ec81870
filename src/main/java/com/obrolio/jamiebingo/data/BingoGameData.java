package com.obrolio.jamiebingo.data;

import com.obrolio.jamiebingo.ban.DefaultContentBanManager;
import com.obrolio.jamiebingo.bingo.BingoCard;
import com.obrolio.jamiebingo.bingo.BingoMode;
import com.obrolio.jamiebingo.bingo.BingoRarityValues;
import com.obrolio.jamiebingo.bingo.BingoSlot;
import com.obrolio.jamiebingo.bingo.ColorVariantUtil;
import com.obrolio.jamiebingo.bingo.CardComposition;
import com.obrolio.jamiebingo.bingo.CardMilestones;
import com.obrolio.jamiebingo.bingo.CardSeedCodec;
import com.obrolio.jamiebingo.bingo.ConfigurableCardGenerator;
import com.obrolio.jamiebingo.bingo.ResolvedSlot;
import com.obrolio.jamiebingo.bingo.SettingsSeedCodec;
import com.obrolio.jamiebingo.bingo.SlotResolver;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.cardswap.CardSwapManager;
import com.obrolio.jamiebingo.casino.CasinoTickScheduler;
import com.obrolio.jamiebingo.dropslots.DropSlotsManager;
import com.obrolio.jamiebingo.dropslots.DropSlotsState;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.PacketPlayTeamSound;
import com.obrolio.jamiebingo.network.packet.PacketCloseSkillTreeAction;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.rng.CompetitiveRngManager;
import com.obrolio.jamiebingo.skill.SkillTreeDefinitions;
import com.obrolio.jamiebingo.skill.SkillTreeNodeDef;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerTickUtil;
import com.obrolio.jamiebingo.world.PregameBoxManager;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;
import com.mojang.serialization.Codec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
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
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The saved game state of a server: the settings, the participants, the card, each team's
 * progress, and the start and end of a game. One instance per server, stored with the overworld.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public class BingoGameData extends SavedData {

    private static final String DATA_NAME = "jamiebingo_game";
    private static final Codec<BingoGameData> CODEC = NbtSavedDataCodec.of(data -> data.save(new CompoundTag()), BingoGameData::load);
    private static final SavedDataType<BingoGameData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("jamiebingo", DATA_NAME), BingoGameData::new, CODEC, DataFixTypes.LEVEL);
    private static final Map<MinecraftServer, BingoGameData> FALLBACK_BY_SERVER = new WeakHashMap<>();

    /**
     * Public fields of these names are not saved: they describe work in progress of this server
     * run (a world regeneration), which does not survive a restart.
     */
    private static final Set<String> UNSAVED_FIELDS = Set.of("worldRegenQueued", "worldRegenInProgress", "worldRegenStage");
    /** The public fields of a plain type, saved under their own names (see save). */
    private static final List<Field> SAVED_FIELDS = savedFields();
    /** What a random win condition settles on. */
    private static final WinCondition[] RANDOM_WIN_CONDITIONS = {WinCondition.FULL, WinCondition.LINE, WinCondition.BLIND};

    // ---- Game lifecycle ----
    public boolean active;
    public boolean startCountdownActive;
    /** Server tick at which the start countdown ends; -1 when there is none. */
    public int startCountdownEndTick = -1;
    /** Server tick at which play began; -1 = not started. */
    public int gameStartTick = -1;
    public boolean pendingWinEndActive;
    public boolean stopGamePending;
    public BingoMode mode = BingoMode.CLASSIC;
    /** The team that won the last game, or null. */
    public UUID winningTeamId;

    // ---- Participants ----
    public Set<UUID> participants = new LinkedHashSet<>();
    /** Players knocked out of the current game. */
    private final Set<UUID> eliminatedPlayers = new LinkedHashSet<>();

    // ---- Card and progress ----
    public BingoCard currentCard;
    public int size = 5;
    public String difficulty = "normal";
    public CardComposition composition = CardComposition.CLASSIC_ONLY;
    public int questPercent = 0;
    public boolean categoryLogicEnabled = true;
    public boolean rarityLogicEnabled = true;
    public boolean itemColorVariantsSeparate = false;
    public WinCondition winCondition = WinCondition.LINE;
    public boolean teamSyncEnabled = true;
    public boolean hangmanSlotRevealed;
    public boolean hideGoalDetailsInChat;
    public boolean customCardEnabled;
    public boolean customPoolEnabled;
    public List<String> customCardSlots = new ArrayList<>();
    public Collection<String> customPoolIds = new LinkedHashSet<>();
    public int customQuestMode = 0;

    // ---- Unique mode ----
    public boolean uniqueRarityIntegrationEnabled;

    // ---- Card swap ----
    public boolean cardSwapPrepActive;
    public int cardSwapPrepMinutes = 10;
    public int cardSwapPrepEndTick = -1;
    public boolean cardSwapPlayStarted;
    public boolean cardSwapPrepSpawnSet;
    public int cardSwapPrepSpawnX;
    public int cardSwapPrepSpawnY;
    public int cardSwapPrepSpawnZ;
    public boolean cardSwapCountStacksEnabled;
    public boolean cardSwapRarityModeEnabled;
    public Map<UUID, UUID> cardSwapSourceTeamByTarget = new LinkedHashMap<>();
    public Map<UUID, String> cardSwapSourceNameByTarget = new LinkedHashMap<>();

    // ---- Mines / power slot / casino ----
    public boolean minesEnabled;
    public int mineAmount = 1;
    public int mineTimeSeconds = 60;
    public boolean powerSlotEnabled;
    public int powerSlotIntervalSeconds = 60;
    /** 0 off, 1 casino, 2 split draft. */
    public int casinoMode = 0;
    public int rerollsPerPlayer = 0;
    public boolean randomRerollsIntent;
    public boolean fakeRerollsEnabled;
    public int fakeRerollsPerPlayer = 0;
    public boolean teamChestEnabled = true;

    // ---- Gameplay settings ("random...Intent" = randomize at start) ----
    public boolean randomWinConditionIntent;
    public boolean randomSizeIntent;
    public boolean randomDifficultyIntent;
    public boolean randomEffectsArmed;
    public boolean randomEffectsIntervalIntent;
    /** Greater than 0 means random effects are on. */
    public int randomEffectsIntervalSeconds = 0;
    public boolean randomEffectsEnabled;
    public boolean rtpEnabled;
    public boolean randomRtpIntent;
    public boolean pvpEnabled = true;
    public boolean randomPvpIntent;
    public boolean adventureMode;
    public boolean hostileMobsEnabled = true;
    public boolean randomHostileMobsIntent;
    public boolean hungerEnabled = true;
    public boolean randomHungerIntent;
    public boolean keepInventoryEnabled;
    public boolean randomKeepInventoryIntent;
    public boolean hardcoreEnabled;
    public boolean randomHardcoreIntent;
    /** 0 normal cycle, 1 always day. */
    public int daylightMode = 0;
    public boolean randomDaylightIntent;
    /** Seconds of start countdown before play; 0 starts at once. */
    public int bingoStartDelaySeconds = 0;
    public boolean countdownEnabled;
    public int countdownMinutes = 30;
    public boolean rushEnabled;
    public int rushSeconds = 60;
    public boolean allowLateJoin = true;
    public int registerMode = 0;
    public boolean shuffleEnabled;
    public boolean randomShuffleIntent;
    /** 0..3. */
    public int starterKitMode = 0;

    // ---- World / regeneration / dimensions / pregame box ----
    public boolean worldRegenQueued;
    public boolean worldRegenInProgress;
    public String worldRegenStage = "";
    public boolean pendingStartAfterWorldRegen;
    public boolean worldFreshSeedPrepared;
    public boolean worldUseNewSeedEachGame;
    public String worldSetSeedText = "";
    public int worldTypeMode = 0;
    public boolean worldSmallBiomes;
    public int worldCustomBiomeSizeBlocks = 96;
    public int worldTerrainHillinessPercent = 50;
    public int worldStructureFrequencyPercent = 100;
    public boolean worldSurfaceCaveBiomes;
    public String worldSingleBiomeId = "";
    /** 0 off, 1 per team, 2 per player. */
    public int worldSeparateDimensionsMode = 0;
    public boolean worldSeparateDimensionsSameSeed;
    public boolean worldRngEnabled = true;
    public boolean worldUseManagedGameplayDimensions;
    public boolean worldUseImportedTemplate;
    public boolean worldImportedModeSelected;
    public String worldImportedTemplateName = "";
    public String worldImportedDimensionId = "";
    public boolean worldImportedSpawnSet;
    public int worldImportedSpawnX;
    public int worldImportedSpawnY;
    public int worldImportedSpawnZ;
    public float worldImportedSpawnYaw;
    public float worldImportedSpawnPitch;
    /** 0 off, 1 nether, 2 end, 3 both. */
    public int prelitPortalsMode = 0;
    public boolean pregameBoxActive;
    public int pregameBoxX;
    public int pregameBoxY;
    public int pregameBoxZ;

    // ---- Online match ----
    public String activeOnlineMatchId = "";
    public String activeOnlineSettingsSeed = "";
    public String activeOnlineWorldSeed = "";
    public String activeOnlineCardSeed = "";
    public boolean pendingOnlineMatchStart;
    public boolean gameStartSpawnPrepared;
    public int gameStartSpawnX;
    public int gameStartSpawnY;
    public int gameStartSpawnZ;

    // ---- Progress and bans (saved, reached through methods) ----
    /** Completed slot ids per team, in completion order. */
    private final Map<UUID, Set<String>> completedByTeam = new LinkedHashMap<>();
    /** The team that completed each slot first. */
    private final Map<String, UUID> slotOwners = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> playerBlacklists = new LinkedHashMap<>();
    private final Set<String> defaultBanUnbannedSlotIds = new LinkedHashSet<>();
    private final Map<String, String> rarityOverrides = new LinkedHashMap<>();

    /** The server this instance belongs to; null for a detached instance. */
    private transient MinecraftServer server;

    public BingoGameData() {
    }

    /** The server's game data, loaded or created on first use; never null. */
    public static BingoGameData get(MinecraftServer server) {
        BingoGameData data = SavedDataUtil.getOrFallback(server, TYPE, FALLBACK_BY_SERVER);
        data.server = server;
        return data;
    }

    public boolean isActive() {
        return active;
    }

    /** A game runs, or one waits on its start or its world regeneration. */
    public boolean isRunningOrPending() {
        return active || pendingOnlineMatchStart || worldRegenQueued || worldRegenInProgress;
    }

    public BingoCard getCurrentCard() {
        return currentCard;
    }

    // ---- Clamps ----

    /** 0 off, 1 custom quests mixed in, 2 custom quests only. */
    public static int clampCustomQuestMode(int mode) {
        return Math.max(0, Math.min(2, mode));
    }

    /** 0 off, 1 per team, 2 per player. */
    public static int clampSeparateDimensionsMode(int mode) {
        return Math.max(0, Math.min(2, mode));
    }

    /** 0 off, 1 nether, 2 end, 3 both. */
    public static int clampPrelitPortalsMode(int mode) {
        return Math.max(0, Math.min(3, mode));
    }

    /** Biome size in blocks, 16..512. */
    public static int clampWorldBiomeSize(int blocks) {
        return Math.max(16, Math.min(512, blocks));
    }

    /** Terrain hilliness in percent, 0..100. */
    public static int clampWorldTerrainHilliness(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /** Structure frequency in percent, 0..400. */
    public static int clampWorldStructureFrequency(int percent) {
        return Math.max(0, Math.min(400, percent));
    }

    // ---- Dimensions ----

    public boolean usesSeparateDimensions() {
        return clampSeparateDimensionsMode(worldSeparateDimensionsMode) != 0;
    }

    public boolean usesPerPlayerDimensions() {
        return clampSeparateDimensionsMode(worldSeparateDimensionsMode) == 2;
    }

    // ---- Participants ----

    /** Makes the online players the participants, each with a team. */
    public void initializeParticipants(MinecraftServer server) {
        participants.clear();
        eliminatedPlayers.clear();
        TeamData teams = TeamData.get(server);
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player == null) continue;
            participants.add(EntityUtil.getUUID(player));
            teams.ensureAssigned(player);
        }
        SavedDataUtil.markDirty(this);
    }

    public boolean isPlayerEliminated(UUID playerId) {
        return playerId != null && eliminatedPlayers.contains(playerId);
    }

    /** The online participants. */
    public List<ServerPlayer> getParticipantPlayers(MinecraftServer server) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player != null && participants.contains(EntityUtil.getUUID(player))) result.add(player);
        }
        return result;
    }

    // ---- Start and stop ----

    /**
     * Prepares a game from the current settings: rolls a random win condition and size when asked,
     * builds the card (the custom card slots, or ConfigurableCardGenerator), clears progress and
     * scores, and records the participants. The game is active afterwards, but play begins with
     * startCountdownOrFinalize. Returns false (and says why in chat) when no game was prepared.
     */
    public boolean startGame(MinecraftServer server) {
        if (server == null || active || startCountdownActive) return false;
        this.server = server;
        // A plain game is no online match: an ended match's id (kept for its final report) goes.
        activeOnlineMatchId = "";
        Random random = new Random();

        if (winCondition == null || winCondition == WinCondition.RANDOM) {
            randomWinConditionIntent = true;
        }
        if (randomWinConditionIntent) {
            winCondition = RANDOM_WIN_CONDITIONS[random.nextInt(RANDOM_WIN_CONDITIONS.length)];
        }
        if (randomSizeIntent) {
            size = 3 + random.nextInt(5);
        }
        size = Math.max(1, Math.min(10, size));

        BingoCard card;
        if (customCardEnabled && !customCardSlots.isEmpty()) {
            card = buildCustomCard(size);
        } else {
            card = ConfigurableCardGenerator.generate(size, difficulty, composition, questPercent, server, this,
                    getGenerationBlacklistForPreview(), random);
        }
        if (card == null) {
            BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Could not build a card with the current settings."));
            return false;
        }
        return startWithCard(server, card);
    }

    /** Makes card the game's card and prepares the game around it: progress, scores, team chests, participants. */
    private boolean startWithCard(MinecraftServer server, BingoCard card) {
        currentCard = card;
        resetProgressForNewCard();
        resetSkillTree();
        dropSlots.reset();
        initializeParticipants(server);
        QuestTracker.resetForGame(ServerPlayerListUtil.getPlayers(server));
        TeamScoreData scores = TeamScoreData.get(server);
        scores.reset();
        scores.ensureTeamsExist(server);
        TeamChestData.get(server).clearAll();

        active = true;
        startCountdownActive = false;
        startCountdownEndTick = -1;
        gameStartTick = -1;
        pendingWinEndActive = false;
        stopGamePending = false;
        SavedDataUtil.markDirty(this);
        BroadcastHelper.broadcastFullSync(server);
        return true;
    }

    /**
     * Starts the start countdown (bingoStartDelaySeconds), or begins play at once when there is
     * none.
     */
    public void startCountdownOrFinalize(MinecraftServer server) {
        if (server == null || !active) return;
        this.server = server;
        // Participants wait for play in their play worlds; equalized randomness starts afresh.
        WorldRegenerationManager.movePlayersToPlayWorlds(server, this);
        CompetitiveRngManager.reset(server);
        int delay = Math.max(0, bingoStartDelaySeconds);
        if (delay <= 0) {
            finalizeStart(server);
            return;
        }
        startCountdownActive = true;
        startCountdownEndTick = ServerTickUtil.getTickCount(server) + delay * 20;
        SavedDataUtil.markDirty(this);
        BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] The game starts in " + delay + " seconds."));
        BroadcastHelper.broadcastFullSync(server);
    }

    /** Ends a running start countdown now. */
    public void forceSkipStartCountdown(MinecraftServer server) {
        if (server == null || !startCountdownActive) return;
        finalizeStart(server);
    }

    private void finalizeStart(MinecraftServer server) {
        startCountdownActive = false;
        startCountdownEndTick = -1;
        gameStartTick = ServerTickUtil.getTickCount(server);
        // Play has begun: the lobby box is no longer the pregame box.
        pregameBoxActive = false;
        SavedDataUtil.markDirty(this);
        // Card Swap prep is building, not play: its own chat tells the players.
        if (!cardSwapPrepActive) BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] The game has started! Win condition: "
                + winCondition.name().toLowerCase(Locale.ROOT).replace('_', ' ') + "."));
        BroadcastHelper.broadcastFullSync(server);
        // Play begins with empty inventories and no levels: nothing held from the lobby, prep or a
        // previous game counts.
        for (ServerPlayer player : getParticipantPlayers(server)) {
            player.getInventory().clearContent();
            player.setExperienceLevels(0);
        }
        PlaySettingsEvents.giveStarterKits(server, this);
        // Card Swap prep: its timer starts once every participant is in the prep world.
        if (cardSwapPrepActive) CardSwapManager.beginPrepTimerAfterWorldEntry(server, this);
    }

    /**
     * Ends the start countdown when its time has come, ends the game at its time limit, and sends
     * the HUD timer once a second.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        BingoGameData data = get(server);
        if (data.active && data.startCountdownActive
                && ServerTickUtil.getTickCount(server) >= data.startCountdownEndTick) {
            data.finalizeStart(server);
        }
        // When the time limit runs out the game ends.
        if (data.active && data.countdownEnabled && !data.cardSwapPrepActive && data.gameStartTick >= 0
                && ServerTickUtil.getTickCount(server) - data.gameStartTick >= data.countdownMinutes * 60 * 20) {
            data.endAtTimeLimit(server);
        }
        // The HUD timer moves once a second (Card Swap prep sends its own once its timer runs).
        if (data.active && (!data.cardSwapPrepActive || data.startCountdownActive) && ServerTickUtil.getTickCount(server) % 20 == 0) {
            BroadcastHelper.broadcastTimer(server);
        }
    }

    /**
     * Stops the game at once. The card and the progress stay for display until the next game
     * starts.
     */
    public void stopGame() {
        if (active) undoHostileMobsToggles();
        active = false;
        startCountdownActive = false;
        startCountdownEndTick = -1;
        pendingWinEndActive = false;
        stopGamePending = false;
        hangmanSlotRevealed = false;
        cardSwapPrepActive = false;
        cardSwapPrepEndTick = -1;
        cardSwapPlayStarted = false;
        // An online match stopped before play began ends here; once play has begun the id stays,
        // so the client's online sync still reports the final progress (a local win) to the service.
        if (gameStartTick == -1) activeOnlineMatchId = "";
        SavedDataUtil.markDirty(this);
        if (server != null) {
            // An open skill-tree action ends with its match.
            if (isSkillTreeMode()) {
                for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
                    NetworkHandler.sendToPlayer(player, new PacketCloseSkillTreeAction());
                }
            }
            // Players knocked out play again in the next game.
            for (UUID id : eliminatedPlayers) {
                ServerPlayer player = ServerPlayerListUtil.getPlayer(server, id);
                if (player != null) player.setGameMode(GameType.SURVIVAL);
            }
            // A Drop Slots board stops with the game (its warnings end on every client).
            if (winCondition == WinCondition.DROP_SLOTS) {
                dropSlots.finished = true;
                DropSlotsManager.syncAll(server, this);
            }
            // With no game running, the lobby box is the pregame box again, and players go back to it.
            PregameBoxManager.ensureBox(server, new BlockPos(pregameBoxX, pregameBoxY, pregameBoxZ));
            WorldRegenerationManager.movePlayersToLobby(server, this);
            BroadcastHelper.broadcastFullSync(server);
        }
    }

    /** Clears every team's completions, the slot owners and the last winner. */
    public void resetProgressForNewCard() {
        completedByTeam.clear();
        slotOwners.clear();
        uniqueClaimsByTeam.clear();
        winningTeamId = null;
        hangmanSlotRevealed = false;
        SavedDataUtil.markDirty(this);
    }

    private BingoCard buildCustomCard(int cardSize) {
        BingoCard card = new BingoCard(cardSize);
        int index = 0;
        for (int y = 0; y < cardSize; y++) {
            for (int x = 0; x < cardSize; x++) {
                if (index >= customCardSlots.size()) return card;
                String id = customCardSlots.get(index++);
                if (id == null || id.isBlank()) continue;
                BingoSlot slot = SlotResolver.resolveSlot(id);
                card.setSlot(x, y, slot != null ? slot : new BingoSlot(id, id, "custom", "common"));
            }
        }
        return card;
    }

    // ---- Card and progress ----

    /** Whether the player's card holds the slot; in Drop Slots the card is the team's visible tiles. */
    public boolean cardContainsForPlayer(UUID playerId, String slotId) {
        UUID teamId = teamOf(playerId);
        return findSlot(winCondition == WinCondition.DROP_SLOTS ? DropSlotsManager.card(this, teamId) : getActiveCardForTeam(teamId), slotId) != null;
    }

    /** The card's slot of this id, or null. */
    public static BingoSlot findSlot(BingoCard card, String slotId) {
        if (card == null || slotId == null) return null;
        for (int y = 0; y < card.getSize(); y++) {
            for (int x = 0; x < card.getSize(); x++) {
                BingoSlot slot = card.getSlot(x, y);
                if (slot != null && slotId.equals(slot.getId())) return slot;
            }
        }
        return null;
    }

    /** The card as slot ids, grid[y][x]; null entries for empty cells. */
    private static String[][] grid(BingoCard card) {
        int n = card == null ? 0 : card.getSize();
        String[][] grid = new String[n][n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                BingoSlot slot = card.getSlot(x, y);
                grid[y][x] = slot == null ? null : slot.getId();
            }
        }
        return grid;
    }

    /** The distinct slot ids on the card. */
    private static Set<String> cardIds(BingoCard card) {
        Set<String> ids = new LinkedHashSet<>();
        for (String[] row : grid(card)) {
            for (String id : row) {
                if (id != null && !id.isBlank()) ids.add(id);
            }
        }
        return ids;
    }

    /** The team of a player: its TeamData team (assigned if the player is online), else null. */
    private UUID teamOf(UUID playerId) {
        if (server == null || playerId == null) return null;
        TeamData teams = TeamData.get(server);
        UUID teamId = teams.getTeamForPlayer(playerId);
        if (teamId == null) {
            ServerPlayer player = ServerPlayerListUtil.getPlayer(server, playerId);
            if (player != null) teamId = teams.ensureAssigned(player);
        }
        return teamId;
    }

    /**
     * Completes the slot for the player's team: records it, awards points (1, or the rarity value
     * in RARITY mode or with the team's Rarity node), announces it, syncs progress and scores, then checks for a line or a win.
     * Returns false when nothing changed: no game, the slot is not on the card, the team already
     * has it, or (LOCKOUT) another team holds it.
     */
    public boolean markCompleted(UUID playerId, String slotId) {
        if (!active || startCountdownActive || currentCard == null || playerId == null
                || slotId == null || slotId.isBlank()) {
            return false;
        }
        UUID teamId = teamOf(playerId);
        BingoSlot slot = findSlot(getActiveCardForTeam(teamId), slotId);
        if (slot == null) return false;
        if (teamId == null) teamId = playerId;
        Set<String> done = completedByTeam.computeIfAbsent(teamId, id -> new LinkedHashSet<>());
        if (done.contains(slotId)) return false;
        UUID owner = slotOwners.get(slotId);
        if (winCondition == WinCondition.LOCKOUT && owner != null && !owner.equals(teamId)) return false;

        int linesBefore = getCompletedLineCount(teamId);
        done.add(slotId);
        slotOwners.putIfAbsent(slotId, teamId);
        if (winCondition == WinCondition.HANGMAN) {
            hangmanSlotRevealed = false;
        }
        SavedDataUtil.markDirty(this);

        if (server == null) return true;
        int points = winCondition == WinCondition.RARITY || getSkillTreePurchaseCounts(teamId).containsKey("rarity")
                ? Math.max(1, BingoRarityValues.baseValue(slot.getRarity()))
                : 1;
        TeamScoreData.get(server).award(teamId, playerId, points);

        DyeColor color = TeamData.get(server).getColorForTeam(teamId);
        ServerPlayer player = ServerPlayerListUtil.getPlayer(server, playerId);
        String playerName = player == null ? "A player" : player.getGameProfile().name();
        MutableComponent message = BroadcastHelper.teamNameComponent(color)
                .append(ComponentUtil.literal(" " + playerName + " completed "));
        if (shouldHideGoalDetailsForTeam(teamId)) {
            message.append(ComponentUtil.literal("a goal"));
        } else {
            message.append(BroadcastHelper.buildSlotChatComponent(server, teamId, slotId, slot.getName(), ItemStack.EMPTY));
        }
        BroadcastHelper.broadcastCompletionWithIcon(server, message.append(ComponentUtil.literal("!")), slotId);
        playSlotCompletionSound(server, teamId);

        int linesAfter = getCompletedLineCount(teamId);
        // 2x Lines: the team's lines obtained from now on count twice in its scored lines.
        if (getSkillTreePurchaseCounts(teamId).containsKey("two_x_lines")) {
            skillTreeBonusLines.merge(teamId, Math.max(0, linesAfter - linesBefore), Integer::sum);
        }
        if (linesAfter > linesBefore && winCondition != WinCondition.LINE) {
            BroadcastHelper.broadcast(server, BroadcastHelper.teamNameComponent(color)
                    .append(ComponentUtil.literal(" completed a line (" + linesAfter + ").")));
            BroadcastHelper.sendCardMoment(server, teamId, "LINE!", BroadcastHelper.teamName(color) + " completed a line (" + linesAfter + ").");
        }
        BroadcastHelper.broadcastSlotOwnership(server);
        BroadcastHelper.broadcastTeamScores(server);
        checkWin(teamId, linesAfter);
        return true;
    }

    /** Ends the game with a winner when the team has met the win condition. */
    private void checkWin(UUID teamId, int lines) {
        if (!active || winCondition == null) return;
        Set<String> ids = cardIds(getActiveCardForTeam(teamId));
        Set<String> done = completedByTeam.getOrDefault(teamId, Set.of());
        boolean won = switch (winCondition) {
            case LINE -> lines > 0;
            case LOCKOUT -> done.size() * 2 > ids.size() || slotOwners.keySet().containsAll(ids) && isLeader(teamId);
            case UNIQUE, DROP_SLOTS -> false;
            default -> !ids.isEmpty() && done.containsAll(ids);
        };
        if (won) {
            endWithWinner(teamId);
        } else if (winCondition == WinCondition.LOCKOUT && slotOwners.keySet().containsAll(ids)) {
            // Every slot is taken and the lead is shared: nobody can win any more.
            BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] The card is taken: no team wins."));
            stopGame();
        }
    }

    /** The team wins: it is announced and the game stops. */
    public void endWithWinner(UUID teamId) {
        endWithWinner(teamId, "BINGO!", " wins the game!");
    }

    /** The team wins with the card moment's heading and the chat line's ending given. */
    private void endWithWinner(UUID teamId, String heading, String ending) {
        winningTeamId = teamId;
        if (server != null) {
            BroadcastHelper.broadcast(server, BroadcastHelper.teamNameComponent(TeamData.get(server).getColorForTeam(teamId))
                    .append(ComponentUtil.literal(ending)));
            BroadcastHelper.sendCardMoment(server, teamId, heading, BroadcastHelper.teamName(TeamData.get(server).getColorForTeam(teamId)) + ending);
        }
        stopGame();
    }

    /** The time limit ran out: the team still in play with the highest score wins; with a tie nobody does. */
    private void endAtTimeLimit(MinecraftServer server) {
        TeamScoreData scores = TeamScoreData.get(server);
        UUID best = null;
        int bestScore = 0;
        boolean tie = false;
        for (TeamData.TeamInfo team : TeamData.get(server).getTeams()) {
            if (team.id == null || team.members.isEmpty() || isTeamEliminated(team.id)) continue;
            int score = scores.getTeamScore(team.id);
            if (best == null || score > bestScore) {
                best = team.id;
                bestScore = score;
                tie = false;
            } else if (score == bestScore) {
                tie = true;
            }
        }
        if (best != null && !tie) {
            endWithWinner(best, "TIME UP!", " wins the game on time!");
            return;
        }
        BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] Time is up: no team wins."));
        stopGame();
    }

    /** Whether the team holds more slots than every other team (LOCKOUT). */
    private boolean isLeader(UUID teamId) {
        Map<UUID, Integer> counts = new HashMap<>();
        for (UUID owner : slotOwners.values()) counts.merge(owner, 1, Integer::sum);
        int own = counts.getOrDefault(teamId, 0);
        for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
            if (!entry.getKey().equals(teamId) && entry.getValue() >= own) return false;
        }
        return true;
    }

    /** The number of lines on the card the team has completed. */
    public int getCompletedLineCount(UUID teamId) {
        if (currentCard == null || teamId == null) return 0;
        Set<String> done = completedByTeam.getOrDefault(teamId, Set.of());
        if (done.isEmpty()) return 0;
        return CardMilestones.completedLines(grid(getActiveCardForTeam(teamId)), done).size();
    }

    /** The lines the team scores in the standings: its completed lines, plus those 2x Lines doubled. */
    public int getScoredLineCount(UUID teamId) {
        return getCompletedLineCount(teamId) + skillTreeBonusLines.getOrDefault(teamId, 0);
    }

    /** The team's completed slot ids, in completion order (a copy). */
    public Collection<String> getTeamProgressForDisplay(UUID teamId) {
        if (teamId == null) return List.of();
        return new ArrayList<>(completedByTeam.getOrDefault(teamId, Set.of()));
    }

    /** Slot id to the colour of the team that completed it first. */
    public Map<String, DyeColor> getSlotOwnerColors(MinecraftServer server) {
        Map<String, DyeColor> result = new LinkedHashMap<>();
        if (server == null) return result;
        TeamData teams = TeamData.get(server);
        for (Map.Entry<String, UUID> entry : slotOwners.entrySet()) {
            DyeColor color = teams.getColorForTeam(entry.getValue());
            if (color != null) result.put(entry.getKey(), color);
        }
        return result;
    }

    /** Whether chat must hide goal names for this team (BLIND mode or the setting). */
    public boolean shouldHideGoalDetailsForTeam(UUID teamId) {
        return hideGoalDetailsInChat || winCondition == WinCondition.BLIND
                || getSkillTreePurchaseCounts(teamId).containsKey("hide_goals");
    }

    /** Plays the completion chime to the team's online members. */
    public void playSlotCompletionSound(MinecraftServer server, UUID teamId) {
        if (server == null || teamId == null) return;
        TeamData.TeamInfo team = TeamData.get(server).getTeam(teamId);
        if (team == null) return;
        for (UUID memberId : team.members) {
            ServerPlayer member = ServerPlayerListUtil.getPlayer(server, memberId);
            if (member != null) {
                NetworkHandler.sendToPlayer(member, new PacketPlayTeamSound("minecraft:entity.player.levelup", 0.5F, 1.2F));
            }
        }
    }

    // ---- Online start flags ----

    public void setPendingOnlineMatchStart() {
        pendingOnlineMatchStart = true;
        SavedDataUtil.markDirty(this);
    }

    public void clearPendingOnlineMatchStart() {
        pendingOnlineMatchStart = false;
        SavedDataUtil.markDirty(this);
    }

    // ---- Bans ----

    /** Sets the player's active blacklist preset (slot ids never put on a card). */
    public void setPlayerBlacklist(UUID playerId, Collection<String> slotIds) {
        if (playerId == null) return;
        if (slotIds == null || slotIds.isEmpty()) {
            playerBlacklists.remove(playerId);
        } else {
            playerBlacklists.put(playerId, new LinkedHashSet<>(slotIds));
        }
        SavedDataUtil.markDirty(this);
    }

    /** The player's active blacklist preset (a copy). */
    public Set<String> getPlayerBlacklist(UUID playerId) {
        return new LinkedHashSet<>(playerBlacklists.getOrDefault(playerId, Set.of()));
    }

    /** The union of the players' active blacklist presets. */
    public Set<String> getBlacklistedSlotIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (Set<String> list : playerBlacklists.values()) ids.addAll(list);
        return ids;
    }

    /** Everything card generation must leave out: the blacklist, slots made "impossible" and the default bans still in effect. */
    public Set<String> getGenerationBlacklistForPreview() {
        Set<String> ids = getBlacklistedSlotIds();
        for (Map.Entry<String, String> entry : rarityOverrides.entrySet()) {
            if ("impossible".equalsIgnoreCase(entry.getValue())) ids.add(entry.getKey());
        }
        ids.addAll(DefaultContentBanManager.effectiveDefaultBanIds(server, this));
        return ids;
    }

    /** Default bans that were lifted (a copy). */
    public Set<String> getDefaultBanUnbannedSlotIds() {
        return new LinkedHashSet<>(defaultBanUnbannedSlotIds);
    }

    public boolean isDefaultBanUnbanned(String id) {
        return id != null && defaultBanUnbannedSlotIds.contains(id);
    }

    public void setDefaultBanUnbanned(String id, boolean unbanned) {
        if (id == null || id.isBlank()) return;
        if (unbanned) {
            defaultBanUnbannedSlotIds.add(id);
        } else {
            defaultBanUnbannedSlotIds.remove(id);
        }
        SavedDataUtil.markDirty(this);
    }

    public void resetDefaultBanUnbans() {
        defaultBanUnbannedSlotIds.clear();
        SavedDataUtil.markDirty(this);
    }

    /** Slot id to overridden rarity; the live map (mark the data dirty after changing it). */
    public Map<String, String> getRarityOverrides() {
        return rarityOverrides;
    }

    // ---- Skill tree ----

    /**
     * Skill Tree mode: in a match, each team earns a skill point per completed slot and spends them
     * on the SkillTreeDefinitions nodes.
     */
    public boolean skillTreeModeEnabled;
    /** Purchases per node id, per team, for the current match. */
    private final Map<UUID, Map<String, Integer>> skillTreePurchases = new LinkedHashMap<>();
    /** Targeted nodes each player has bought and not used yet (kept for this server run only). */
    private final Map<UUID, Set<String>> skillTreePendingTargets = new HashMap<>();
    /** The draft choices last offered to each player (kept for this server run only). */
    private final Map<UUID, List<ResolvedSlot>> skillTreeDraftChoices = new HashMap<>();
    /** A team's own card once a reroll, draft or shuffle node changed it; other teams play the game's card. */
    private final Map<UUID, BingoCard> skillTreeTeamCards = new LinkedHashMap<>();
    /** Lines that 2x Lines doubled, per team. */
    private final Map<UUID, Integer> skillTreeBonusLines = new HashMap<>();

    public boolean isSkillTreeMode() {
        return skillTreeModeEnabled;
    }

    /** Forgets every purchase and open action (a new match). */
    public void resetSkillTree() {
        skillTreePurchases.clear();
        skillTreePendingTargets.clear();
        skillTreeDraftChoices.clear();
        skillTreeTeamCards.clear();
        skillTreeBonusLines.clear();
    }

    /** A bought toggle_hostile_mobs lasts for its match only: when the match ends, an odd number of them is undone. */
    private void undoHostileMobsToggles() {
        int toggles = 0;
        for (Map<String, Integer> counts : skillTreePurchases.values()) toggles += counts.getOrDefault("toggle_hostile_mobs", 0);
        if (toggles % 2 == 1) hostileMobsEnabled = !hostileMobsEnabled;
    }

    /** One point per slot the team has completed. */
    public int getSkillTreeOwnPoints(UUID teamId) {
        return teamId == null ? 0 : completedByTeam.getOrDefault(teamId, Set.of()).size();
    }

    /** The points the other teams have earned. */
    public int getSkillTreeOpponentPoints(UUID teamId) {
        if (teamId == null) return 0;
        int points = 0;
        for (Map.Entry<UUID, Set<String>> entry : completedByTeam.entrySet()) {
            if (!teamId.equals(entry.getKey())) points += entry.getValue().size();
        }
        return points;
    }

    /** The team's earned points minus the cost of everything it has bought. */
    public int getSkillTreeAvailablePoints(MinecraftServer server, UUID teamId) {
        int spent = 0;
        for (Map.Entry<String, Integer> entry : getSkillTreePurchaseCounts(teamId).entrySet()) {
            spent += SkillTreeDefinitions.costOf(entry.getKey()) * entry.getValue();
        }
        return Math.max(0, getSkillTreeOwnPoints(teamId) - spent);
    }

    /** Node id to purchase count for the team (a copy). */
    public Map<String, Integer> getSkillTreePurchaseCounts(UUID teamId) {
        return new LinkedHashMap<>(teamId == null ? Map.of() : skillTreePurchases.getOrDefault(teamId, Map.of()));
    }

    /**
     * Buys the node for the player's team when its rules allow (SkillTreeNodeDef.canPurchase: not
     * owned unless repeatable, under its cap, every parent bought) and the team has the points.
     * toggle_hostile_mobs flips hostileMobsEnabled, a targeted node gives the buyer one action to
     * use, a shuffle node rerolls the unclaimed slots of the team's card (anti shuffle: the
     * opponents' cards), and the kits, times, rtp and team_to_me act at once (PlaySettingsEvents).
     * The settings nodes are read in play (hungerOff, keepsInventory, isHardcore, markCompleted,
     * shouldHideGoalDetailsForTeam). This version holds no mechanic for the other nodes (mines,
     * effects, rush, power slot, lockout, blind, hangman, fake reroll, card rounds and size,
     * always have, team chat and chest), so for them only the purchase is recorded.
     */
    public boolean purchaseSkillTreeNode(MinecraftServer server, UUID playerId, String nodeId) {
        if (server != null) this.server = server;
        SkillTreeNodeDef node = SkillTreeDefinitions.get(nodeId);
        UUID teamId = teamOf(playerId);
        if (node == null || teamId == null) return false;
        Map<String, Integer> counts = getSkillTreePurchaseCounts(teamId);
        if (!node.canPurchase(counts) || getSkillTreeAvailablePoints(server, teamId) < node.cost()) return false;
        int kitBefore = starterKitLevel(teamId);
        counts.merge(node.id(), 1, Integer::sum);
        skillTreePurchases.put(teamId, counts);
        if ("toggle_hostile_mobs".equals(node.id())) {
            hostileMobsEnabled = !hostileMobsEnabled;
        } else if (skillTreeNodeRequiresTarget(node.id())) {
            skillTreePendingTargets.computeIfAbsent(playerId, id -> new HashSet<>()).add(node.id());
        } else if (node.id().startsWith("shuffle_") || node.id().startsWith("anti_shuffle_")) {
            for (UUID team : node.id().startsWith("shuffle_") ? Set.of(teamId) : opponentTeams(teamId)) {
                BingoCard card = skillTreeCardFor(team);
                Set<String> done = completedByTeam.getOrDefault(team, Set.of());
                for (int y = 0; y < card.getSize(); y++) {
                    for (int x = 0; x < card.getSize(); x++) {
                        if (card.getSlot(x, y) != null && !done.contains(card.getSlot(x, y).getId())) rerollSkillTreeSlot(card, x, y);
                    }
                }
            }
            BroadcastHelper.broadcastFullSync(this.server);
        } else {
            PlaySettingsEvents.applySkillTreeNode(this.server, this, playerId, teamId, node.id(), kitBefore);
        }
        SavedDataUtil.markDirty(this);
        // The standings show each team's points left to spend.
        BroadcastHelper.broadcastTeamScores(this.server);
        return true;
    }

    /** The reroll, draft and fake reroll nodes act on a card slot the buyer picks. */
    public boolean skillTreeNodeRequiresTarget(String nodeId) {
        return SkillTreeDefinitions.get(nodeId) != null
                && (nodeId.startsWith("reroll_") || nodeId.startsWith("draft_") || nodeId.startsWith("fake_reroll_"));
    }

    /** Whether the team's card has a slot the player's team has not completed. */
    public boolean skillTreeNodeHasSelectableTarget(MinecraftServer server, UUID playerId, String nodeId) {
        Set<String> done = completedByTeam.getOrDefault(teamOf(playerId), Set.of());
        for (String id : cardIds(getActiveCardForTeam(teamOf(playerId)))) {
            if (!done.contains(id)) return true;
        }
        return false;
    }

    /**
     * The choices a targeted node offers: three goals not yet on the card for a draft node (kept
     * for the player's pick), none for the others.
     */
    public List<ResolvedSlot> prepareSkillTreeTargetChoices(MinecraftServer server, UUID playerId, String nodeId) {
        if (nodeId == null || !nodeId.startsWith("draft_") || currentCard == null) return List.of();
        BingoCard card = getActiveCardForTeam(teamOf(playerId));
        Set<String> used = skillTreeGroupKeys(card);
        Map<String, Integer> categoryCounts = skillTreeCategoryCounts(card, null);
        List<ResolvedSlot> choices = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ResolvedSlot rolled = ConfigurableCardGenerator.rollResolvedSlot(this, server, used, categoryCounts, difficulty,
                    composition, questPercent, getGenerationBlacklistForPreview());
            if (rolled == null) break;
            choices.add(rolled);
            used.add(skillTreeGroupKey(rolled.id));
        }
        skillTreeDraftChoices.put(playerId, choices);
        return choices;
    }

    /**
     * Uses the player's bought action on the slot (x, y) of the team's own card, which the team
     * must not have completed: a reroll puts a new goal there, a draft the chosen draft choice. A
     * fake reroll only uses up the action, as no code reads a fake slot. A mine target (y = -1) is
     * refused: the server keeps no mine state here. On success every player gets their card.
     */
    public boolean applySkillTreeTargetedAction(MinecraftServer server, UUID playerId, String nodeId, int choiceIndex, int x, int y) {
        Set<String> pending = skillTreePendingTargets.get(playerId);
        if (pending == null || !pending.contains(nodeId) || currentCard == null) return false;
        BingoCard card = skillTreeCardFor(teamOf(playerId));
        if (card == null
                || x < 0 || y < 0 || x >= card.getSize() || y >= card.getSize()) {
            return false;
        }
        BingoSlot old = card.getSlot(x, y);
        if (old == null || completedByTeam.getOrDefault(teamOf(playerId), Set.of()).contains(old.getId())) return false;

        if (nodeId.startsWith("draft_")) {
            List<ResolvedSlot> choices = skillTreeDraftChoices.getOrDefault(playerId, List.of());
            if (choiceIndex < 0 || choiceIndex >= choices.size()) return false;
            ResolvedSlot chosen = choices.get(choiceIndex);
            card.setSlot(x, y, new BingoSlot(chosen.id, chosen.name, chosen.category, chosen.rarity));
        } else if (nodeId.startsWith("reroll_") && !rerollSkillTreeSlot(card, x, y)) {
            return false;
        }
        pending.remove(nodeId);
        skillTreeDraftChoices.remove(playerId);
        SavedDataUtil.markDirty(this);
        BroadcastHelper.broadcastFullSync(server);
        return true;
    }

    /** Puts a new goal in the card's slot (x, y); false when none could be rolled. */
    private boolean rerollSkillTreeSlot(BingoCard card, int x, int y) {
        BingoSlot old = card.getSlot(x, y);
        // The old goal's group and category are freed first, as a split reroll does; the old goal
        // itself is not rolled again.
        Set<String> used = skillTreeGroupKeys(card);
        used.remove(skillTreeGroupKey(old.getId()));
        Set<String> blacklist = getGenerationBlacklistForPreview();
        blacklist.add(old.getId());
        ResolvedSlot rolled = ConfigurableCardGenerator.rollResolvedSlot(this, server, used,
                skillTreeCategoryCounts(card, old), difficulty, composition, questPercent, blacklist);
        if (rolled == null) return false;
        card.setSlot(x, y, new BingoSlot(rolled.id, rolled.name, rolled.category, rolled.rarity));
        return true;
    }

    /** The team's own card, a copy of the game's card made on first use. */
    private BingoCard skillTreeCardFor(UUID teamId) {
        return skillTreeTeamCards.computeIfAbsent(teamId, id -> {
            BingoCard copy = new BingoCard(currentCard.getSize());
            for (int y = 0; y < copy.getSize(); y++) {
                for (int x = 0; x < copy.getSize(); x++) copy.setSlot(x, y, currentCard.getSlot(x, y));
            }
            return copy;
        });
    }

    /** The teams of the other participants. */
    private Set<UUID> opponentTeams(UUID teamId) {
        Set<UUID> teams = new LinkedHashSet<>();
        for (UUID participant : participants) {
            UUID team = teamOf(participant);
            if (team != null && !team.equals(teamId)) teams.add(team);
        }
        return teams;
    }

    /** The starter kit level (0..3) of the team's players: the starterKitMode setting or a bought kit, whichever is greater. */
    public int starterKitLevel(UUID teamId) {
        Map<String, Integer> counts = getSkillTreePurchaseCounts(teamId);
        int bought = counts.containsKey("op_starter_kit") ? 3 : counts.containsKey("average_starter_kit") ? 2
                : counts.containsKey("minimal_starter_kit") ? 1 : 0;
        return Math.max(Math.max(0, Math.min(3, starterKitMode)), bought);
    }

    /** Hunger is off for the team: the setting, or its Disable hunger node. */
    public boolean hungerOff(UUID teamId) {
        return !hungerEnabled || getSkillTreePurchaseCounts(teamId).containsKey("disable_hunger");
    }

    /** The team keeps its inventory on death: the setting, or its Keep inventory node. */
    public boolean keepsInventory(UUID teamId) {
        return keepInventoryEnabled || getSkillTreePurchaseCounts(teamId).containsKey("keep_inventory");
    }

    /** The team has one life: the setting, or another team bought Hardcore. */
    public boolean isHardcore(UUID teamId) {
        for (Map.Entry<UUID, Map<String, Integer>> entry : skillTreePurchases.entrySet()) {
            if (!entry.getKey().equals(teamId) && entry.getValue().containsKey("hardcore")) return true;
        }
        return hardcoreEnabled;
    }

    /** Knocks the player out of the current game. */
    public void eliminatePlayer(UUID playerId) {
        eliminatedPlayers.add(playerId);
        SavedDataUtil.markDirty(this);
    }

    /** The duplicate-group keys of the card's goals, as the card generator forms them. */
    private Set<String> skillTreeGroupKeys(BingoCard card) {
        Set<String> keys = new HashSet<>();
        for (String id : cardIds(card)) keys.add(skillTreeGroupKey(id));
        return keys;
    }

    private String skillTreeGroupKey(String id) {
        if (id.startsWith("quest.")) {
            QuestDefinition quest = QuestDatabase.getQuestById(id);
            return quest != null ? ColorVariantUtil.questGroupKey(quest) : "quest:" + id.substring("quest.".length());
        }
        return itemColorVariantsSeparate ? id : ColorVariantUtil.itemGroupKey(id);
    }

    /** Goals per category on the card, leaving out the slot being replaced (if any). */
    private static Map<String, Integer> skillTreeCategoryCounts(BingoCard card, BingoSlot replaced) {
        Map<String, Integer> counts = new HashMap<>();
        for (int y = 0; y < card.getSize(); y++) {
            for (int x = 0; x < card.getSize(); x++) {
                BingoSlot slot = card.getSlot(x, y);
                if (slot == null || slot == replaced || slot.getCategory() == null || slot.getCategory().isBlank()) continue;
                counts.merge(slot.getCategory(), 1, Integer::sum);
            }
        }
        return counts;
    }

    // ---- Unique mode ----

    /** One first discovery of a team in UNIQUE mode; sequence counts the team's claims from 1. */
    public record UniqueClaimHistoryEntry(String slotId, UUID playerId, String playerName, String rarity, int points, int sequence) {}

    /** Each team's unique claims, in claim order. */
    private final Map<UUID, List<UniqueClaimHistoryEntry>> uniqueClaimsByTeam = new LinkedHashMap<>();

    /** The slot ids the team has claimed (a copy). */
    public Set<String> getUniqueClaimsForTeam(UUID teamId) {
        Set<String> ids = new LinkedHashSet<>();
        for (UniqueClaimHistoryEntry entry : getUniqueClaimHistoryForTeam(teamId)) ids.add(entry.slotId());
        return ids;
    }

    /** The team's claims, oldest first (a copy). */
    public List<UniqueClaimHistoryEntry> getUniqueClaimHistoryForTeam(UUID teamId) {
        if (teamId == null) return List.of();
        return new ArrayList<>(uniqueClaimsByTeam.getOrDefault(teamId, List.of()));
    }

    /** Records the team's first claim of the slot; false when the team already claimed it. */
    public boolean addUniqueClaim(UUID teamId, String slotId, UUID playerId, String playerName, String rarity, int points) {
        if (teamId == null || slotId == null || slotId.isBlank()) return false;
        List<UniqueClaimHistoryEntry> claims = uniqueClaimsByTeam.computeIfAbsent(teamId, id -> new ArrayList<>());
        for (UniqueClaimHistoryEntry entry : claims) {
            if (slotId.equals(entry.slotId())) return false;
        }
        claims.add(new UniqueClaimHistoryEntry(slotId, playerId, playerName, rarity, points, claims.size() + 1));
        SavedDataUtil.markDirty(this);
        return true;
    }

    /** The tick of a team's latest completion; nothing reads rush timing, so nothing is kept. */
    public void recordRushCompletion(MinecraftServer server, UUID teamId, int tick) {
    }

    // ---- Card swap ----

    /** Each team's own card in CARD_SWAP: its build during prep, the card it received after the swap. */
    private final Map<UUID, BingoCard> cardSwapTeamCards = new LinkedHashMap<>();

    /**
     * Turns off what would replace a hand-built card: a random win condition, the custom card and
     * the casino phases (which reroll or draft the card).
     */
    public void applyCardSwapConflictRules() {
        randomWinConditionIntent = false;
        customCardEnabled = false;
        casinoMode = 0;
        SavedDataUtil.markDirty(this);
    }

    /** Forgets every team's card and who received whose card. */
    public void clearCardSwapRuntime() {
        cardSwapTeamCards.clear();
        cardSwapSourceTeamByTarget.clear();
        cardSwapSourceNameByTarget.clear();
        SavedDataUtil.markDirty(this);
    }

    public void setCardSwapTeamCard(UUID teamId, BingoCard card) {
        if (teamId == null) return;
        if (card == null) {
            cardSwapTeamCards.remove(teamId);
        } else {
            cardSwapTeamCards.put(teamId, card);
        }
        SavedDataUtil.markDirty(this);
    }

    /** The card of the first team that has one; the game's card when no team has one. */
    public BingoCard firstCardSwapCard() {
        for (BingoCard card : cardSwapTeamCards.values()) {
            if (card != null) return card;
        }
        return currentCard;
    }

    /**
     * The card the team plays: in CARD_SWAP the team's own card (null when it has none), else the
     * team's own card from a skill-tree node, else the game's card.
     */
    public BingoCard getActiveCardForTeam(UUID teamId) {
        if (winCondition == WinCondition.CARD_SWAP) return teamId == null ? null : cardSwapTeamCards.get(teamId);
        BingoCard own = teamId == null ? null : skillTreeTeamCards.get(teamId);
        return own != null ? own : currentCard;
    }

    /**
     * The team whose card a lone player resumes: the player's own team when it has a card, else the
     * first team with a card; null when no team has one.
     */
    public UUID findSingleplayerResumeTeamId() {
        List<ServerPlayer> players = server == null ? List.of() : ServerPlayerListUtil.getPlayers(server);
        if (players.size() == 1 && players.get(0) != null) {
            UUID own = TeamData.get(server).getTeamForPlayer(EntityUtil.getUUID(players.get(0)));
            if (own != null && cardSwapTeamCards.get(own) != null) return own;
        }
        for (Map.Entry<UUID, BingoCard> entry : cardSwapTeamCards.entrySet()) {
            if (entry.getValue() != null) return entry.getKey();
        }
        return null;
    }

    /** New cards start with nothing revealed: the hangman reveal (the game's only revealed-slot state) is cleared. */
    public void initRevealedSlotsForActiveCards(MinecraftServer server) {
        hangmanSlotRevealed = false;
        SavedDataUtil.markDirty(this);
    }

    /** Play counts quests from nothing: progress made before play (during prep) is forgotten. */
    public void lockQuestsForAllParticipants() {
        if (server == null) return;
        QuestTracker.resetForGame(getParticipantPlayers(server));
    }

    /** Empties the inventory of every online player. */
    public void clearAllPlayerInventories(MinecraftServer server) {
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player != null) player.getInventory().clearContent();
        }
    }

    // ---- Drop slots ----

    /** Drop Slots settings and live boards (saved by the mode, not by the field reflection). */
    public DropSlotsState dropSlots = new DropSlotsState();

    /** The ids a drop never rolls: what card generation leaves out. */
    public Collection<String> dropSlotsBlacklist() {
        return getGenerationBlacklistForPreview();
    }

    /** Whether every member of the team is knocked out of the current game. */
    public boolean isTeamEliminated(UUID teamId) {
        TeamData.TeamInfo team = server == null || teamId == null ? null : TeamData.get(server).getTeam(teamId);
        return team != null && !team.members.isEmpty() && eliminatedPlayers.containsAll(team.members);
    }

    /** Knocks the team out: its members are eliminated for the rest of the game. */
    public void eliminateDropSlotsTeam(MinecraftServer server, UUID teamId) {
        if (server != null) this.server = server;
        TeamData.TeamInfo team = teamId == null ? null : TeamData.get(this.server).getTeam(teamId);
        if (team == null) return;
        eliminatedPlayers.addAll(team.members);
        SavedDataUtil.markDirty(this);
    }

    /** Every board overloaded: the game ends with no winner. */
    public void dropSlotsAllOut(MinecraftServer server) {
        if (server != null) this.server = server;
        winningTeamId = null;
        if (this.server != null) {
            BroadcastHelper.broadcast(this.server, ComponentUtil.literal("[Drop Slots] Every board overloaded. No team wins."));
        }
        stopGame();
    }

    /** A knocked-out player, or an online player in spectator mode, watches the game. */
    public boolean isSpectator(UUID playerId) {
        if (isPlayerEliminated(playerId)) return true;
        ServerPlayer player = server == null || playerId == null ? null : ServerPlayerListUtil.getPlayer(server, playerId);
        return player != null && player.isSpectator();
    }

    /** The player whose view the spectator has taken, or null. */
    public UUID getSpectatorViewTarget(UUID spectatorId) {
        ServerPlayer spectator = server == null || spectatorId == null ? null : ServerPlayerListUtil.getPlayer(server, spectatorId);
        if (spectator == null || !(spectator.getCamera() instanceof ServerPlayer watched) || watched == spectator) return null;
        return EntityUtil.getUUID(watched);
    }

    // ---- World and regeneration ----

    /** The base seed of the play worlds of the last regeneration (owners' seeds derive from it). */
    public long worldRegenBaseSeed;

    // ---- Online runtime ----

    /**
     * Starts a game on the first card of a card seed, with the seed's settings (every server of an
     * online match decodes the same seed, so all play the same card). A random win condition is
     * settled from the card's goals, so every server settles it alike. Returns false when a game
     * is already running or prepared.
     */
    public boolean startGameFromSeed(MinecraftServer server, CardSeedCodec.SeedData seed) {
        if (server == null || seed == null || seed.cards().isEmpty() || active || startCountdownActive) return false;
        this.server = server;
        SettingsSeedCodec.applySettingsTag(this, seed.settings());
        BingoCard card = seed.cards().getFirst();
        size = card.getSize();
        randomSizeIntent = false;
        randomDifficultyIntent = false;
        if (winCondition == null || winCondition == WinCondition.RANDOM || randomWinConditionIntent) {
            winCondition = RANDOM_WIN_CONDITIONS[Math.floorMod(writeCard(card).toString().hashCode(), RANDOM_WIN_CONDITIONS.length)];
            randomWinConditionIntent = false;
        }
        return startWithCard(server, card);
    }

    /** Play begins once the casino, split draft or split reroll phase is over: the start countdown, or play at once. */
    public void beginMatchAfterCasino(MinecraftServer server) {
        startCountdownOrFinalize(server);
    }

    /** Ends the game as a win after delayTicks (time for the result to be seen); pendingWinEndActive until then. */
    public void scheduleWinEnd(MinecraftServer server, int delayTicks) {
        if (server == null || !active || pendingWinEndActive) return;
        this.server = server;
        pendingWinEndActive = true;
        SavedDataUtil.markDirty(this);
        CasinoTickScheduler.schedule(server, ServerTickUtil.getTickCount(server) + Math.max(0, delayTicks), () -> {
            if (active && pendingWinEndActive) stopGame();
        });
    }

    /**
     * Makes the team's completed slots those of the online match service (team sync): the set
     * replaces the team's own, and a slot nobody owned yet becomes the team's. Broadcasts nothing.
     */
    public void applyOnlineTeamProgressSnapshot(UUID teamId, Set<String> completedSlotIds) {
        if (teamId == null || completedSlotIds == null) return;
        Set<String> done = new LinkedHashSet<>();
        for (String slotId : completedSlotIds) {
            if (slotId != null && !slotId.isBlank()) done.add(slotId);
        }
        completedByTeam.put(teamId, done);
        for (String slotId : done) slotOwners.putIfAbsent(slotId, teamId);
        SavedDataUtil.markDirty(this);
    }

    // Mine and power-slot state shared through an online match (MineModeManager / PowerSlotManager
    // write it, the online sync publishes it). The mine collections are kept for this server run.
    private final List<String> mineResumeSourceIds = new ArrayList<>();
    private final Map<UUID, String> mineResumeTriggeredSourceByPlayer = new LinkedHashMap<>();
    private final Map<UUID, Integer> mineResumeRemainingSecondsByPlayer = new LinkedHashMap<>();
    private final Map<UUID, Integer> mineResumeDamageProgressByPlayer = new LinkedHashMap<>();
    public String mineResumeDefuseQuestId = "";
    public String mineResumeDefuseDisplayName = "";
    public String powerResumeSlotId = "";
    public String powerResumeDisplayName = "";
    public int powerResumeRemainingSeconds = -1;
    public boolean powerResumeClaimed;

    /** The mine source quest ids active now (the live list). */
    public List<String> getMineResumeSourceIds() {
        return mineResumeSourceIds;
    }

    /** The mine quest each player has set off (the live map). */
    public Map<UUID, String> getMineResumeTriggeredSourceByPlayer() {
        return mineResumeTriggeredSourceByPlayer;
    }

    /** Seconds left on each player's triggered mine (the live map). */
    public Map<UUID, Integer> getMineResumeRemainingSecondsByPlayer() {
        return mineResumeRemainingSecondsByPlayer;
    }

    /** Each player's progress on the mine's damage quest, 0..100 (the live map). */
    public Map<UUID, Integer> getMineResumeDamageProgressByPlayer() {
        return mineResumeDamageProgressByPlayer;
    }

    public String getMineResumeDefuseQuestId() {
        return mineResumeDefuseQuestId;
    }

    public String getMineResumeDefuseDisplayName() {
        return mineResumeDefuseDisplayName;
    }

    public String getPowerResumeSlotId() {
        return powerResumeSlotId;
    }

    public String getPowerResumeDisplayName() {
        return powerResumeDisplayName;
    }

    public int getPowerResumeRemainingSeconds() {
        return powerResumeRemainingSeconds;
    }

    public boolean isPowerResumeClaimed() {
        return powerResumeClaimed;
    }

    // ---- Save and load ----

    /**
     * Writes every public setting/state field of a plain type (int, boolean, long, float, double,
     * String, enum) under its own name, then the collections, the card and the progress.
     */
    public CompoundTag save(CompoundTag tag) {
        NbtUtil.putTag(tag, "Fields", saveFields());

        if (winningTeamId != null) tag.putIntArray("WinningTeam", UUIDUtil.uuidToIntArray(winningTeamId));
        NbtUtil.putTag(tag, "Participants", writeUuids(participants));
        NbtUtil.putTag(tag, "CustomCardSlots", writeStrings(customCardSlots));
        NbtUtil.putTag(tag, "CustomPoolIds", writeStrings(customPoolIds));
        NbtUtil.putTag(tag, "DefaultBanUnbanned", writeStrings(defaultBanUnbannedSlotIds));
        if (currentCard != null) NbtUtil.putTag(tag, "Card", writeCard(currentCard));

        ListTag progress = new ListTag();
        for (Map.Entry<UUID, Set<String>> entry : completedByTeam.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putIntArray("Team", UUIDUtil.uuidToIntArray(entry.getKey()));
            NbtUtil.putTag(t, "Slots", writeStrings(entry.getValue()));
            progress.add(t);
        }
        NbtUtil.putTag(tag, "Progress", progress);

        ListTag owners = new ListTag();
        for (Map.Entry<String, UUID> entry : slotOwners.entrySet()) {
            CompoundTag t = new CompoundTag();
            NbtUtil.putString(t, "Slot", entry.getKey());
            t.putIntArray("Team", UUIDUtil.uuidToIntArray(entry.getValue()));
            owners.add(t);
        }
        NbtUtil.putTag(tag, "SlotOwners", owners);

        ListTag blacklists = new ListTag();
        for (Map.Entry<UUID, Set<String>> entry : playerBlacklists.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putIntArray("Player", UUIDUtil.uuidToIntArray(entry.getKey()));
            NbtUtil.putTag(t, "Slots", writeStrings(entry.getValue()));
            blacklists.add(t);
        }
        NbtUtil.putTag(tag, "Blacklists", blacklists);

        ListTag rarities = new ListTag();
        for (Map.Entry<String, String> entry : rarityOverrides.entrySet()) {
            CompoundTag t = new CompoundTag();
            NbtUtil.putString(t, "Slot", entry.getKey());
            NbtUtil.putString(t, "Rarity", entry.getValue());
            rarities.add(t);
        }
        NbtUtil.putTag(tag, "RarityOverrides", rarities);

        ListTag sources = new ListTag();
        for (Map.Entry<UUID, UUID> entry : cardSwapSourceTeamByTarget.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            CompoundTag t = new CompoundTag();
            t.putIntArray("Target", UUIDUtil.uuidToIntArray(entry.getKey()));
            t.putIntArray("Source", UUIDUtil.uuidToIntArray(entry.getValue()));
            NbtUtil.putString(t, "Name", cardSwapSourceNameByTarget.getOrDefault(entry.getKey(), ""));
            sources.add(t);
        }
        NbtUtil.putTag(tag, "CardSwapSources", sources);
        NbtUtil.putTag(tag, "CardSwapCards", writeTeamCards(cardSwapTeamCards));

        ListTag skillTree = new ListTag();
        for (Map.Entry<UUID, Map<String, Integer>> team : skillTreePurchases.entrySet()) {
            for (Map.Entry<String, Integer> node : team.getValue().entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putIntArray("Team", UUIDUtil.uuidToIntArray(team.getKey()));
                NbtUtil.putString(t, "Node", node.getKey());
                NbtUtil.putInt(t, "Count", node.getValue());
                skillTree.add(t);
            }
        }
        NbtUtil.putTag(tag, "SkillTreePurchases", skillTree);
        NbtUtil.putTag(tag, "SkillTreeCards", writeTeamCards(skillTreeTeamCards));
        ListTag bonusLines = new ListTag();
        for (Map.Entry<UUID, Integer> entry : skillTreeBonusLines.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putIntArray("Team", UUIDUtil.uuidToIntArray(entry.getKey()));
            NbtUtil.putInt(t, "Count", entry.getValue());
            bonusLines.add(t);
        }
        NbtUtil.putTag(tag, "SkillTreeBonusLines", bonusLines);

        NbtUtil.putTag(tag, "Eliminated", writeUuids(eliminatedPlayers));
        ListTag unique = new ListTag();
        for (Map.Entry<UUID, List<UniqueClaimHistoryEntry>> entry : uniqueClaimsByTeam.entrySet()) {
            for (UniqueClaimHistoryEntry claim : entry.getValue()) {
                CompoundTag t = new CompoundTag();
                t.putIntArray("Team", UUIDUtil.uuidToIntArray(entry.getKey()));
                NbtUtil.putString(t, "Slot", claim.slotId());
                if (claim.playerId() != null) t.putIntArray("Player", UUIDUtil.uuidToIntArray(claim.playerId()));
                NbtUtil.putString(t, "Name", claim.playerName());
                NbtUtil.putString(t, "Rarity", claim.rarity());
                NbtUtil.putInt(t, "Points", claim.points());
                NbtUtil.putInt(t, "Sequence", claim.sequence());
                unique.add(t);
            }
        }
        NbtUtil.putTag(tag, "UniqueClaims", unique);
        NbtUtil.putString(tag, "DropSlots", DropSlotsManager.JSON.toJson(dropSlots));
        return tag;
    }

    public static BingoGameData load(CompoundTag tag) {
        BingoGameData data = new BingoGameData();
        CompoundTag fields = tag.getCompoundOrEmpty("Fields");
        for (Field field : SAVED_FIELDS) {
            try {
                readField(fields, field, data);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        data.winningTeamId = NbtUtil.getUuid(tag, "WinningTeam");
        data.participants.addAll(readUuids(tag.getListOrEmpty("Participants")));
        data.customCardSlots.addAll(readStrings(tag.getListOrEmpty("CustomCardSlots")));
        data.customPoolIds.addAll(readStrings(tag.getListOrEmpty("CustomPoolIds")));
        data.defaultBanUnbannedSlotIds.addAll(readStrings(tag.getListOrEmpty("DefaultBanUnbanned")));
        data.currentCard = readCard(tag.getCompoundOrEmpty("Card"));

        ListTag progress = tag.getListOrEmpty("Progress");
        for (int i = 0; i < progress.size(); i++) {
            CompoundTag t = progress.getCompoundOrEmpty(i);
            UUID team = NbtUtil.getUuid(t, "Team");
            if (team == null) continue;
            data.completedByTeam.put(team, new LinkedHashSet<>(readStrings(t.getListOrEmpty("Slots"))));
        }
        ListTag owners = tag.getListOrEmpty("SlotOwners");
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag t = owners.getCompoundOrEmpty(i);
            UUID team = NbtUtil.getUuid(t, "Team");
            String slot = NbtUtil.getString(t, "Slot", "");
            if (team == null || slot.isEmpty()) continue;
            data.slotOwners.put(slot, team);
        }
        ListTag blacklists = tag.getListOrEmpty("Blacklists");
        for (int i = 0; i < blacklists.size(); i++) {
            CompoundTag t = blacklists.getCompoundOrEmpty(i);
            UUID player = NbtUtil.getUuid(t, "Player");
            if (player == null) continue;
            data.playerBlacklists.put(player, new LinkedHashSet<>(readStrings(t.getListOrEmpty("Slots"))));
        }
        ListTag rarities = tag.getListOrEmpty("RarityOverrides");
        for (int i = 0; i < rarities.size(); i++) {
            CompoundTag t = rarities.getCompoundOrEmpty(i);
            String slot = NbtUtil.getString(t, "Slot", "");
            if (!slot.isEmpty()) data.rarityOverrides.put(slot, NbtUtil.getString(t, "Rarity", ""));
        }
        ListTag sources = tag.getListOrEmpty("CardSwapSources");
        for (int i = 0; i < sources.size(); i++) {
            CompoundTag t = sources.getCompoundOrEmpty(i);
            UUID targetId = NbtUtil.getUuid(t, "Target");
            UUID source = NbtUtil.getUuid(t, "Source");
            if (targetId == null || source == null) continue;
            data.cardSwapSourceTeamByTarget.put(targetId, source);
            data.cardSwapSourceNameByTarget.put(targetId, NbtUtil.getString(t, "Name", ""));
        }
        readTeamCards(tag.getListOrEmpty("CardSwapCards"), data.cardSwapTeamCards);
        ListTag skillTree = tag.getListOrEmpty("SkillTreePurchases");
        for (int i = 0; i < skillTree.size(); i++) {
            CompoundTag t = skillTree.getCompoundOrEmpty(i);
            UUID team = NbtUtil.getUuid(t, "Team");
            String node = NbtUtil.getString(t, "Node", "");
            int count = NbtUtil.getInt(t, "Count", 0);
            if (team == null || node.isEmpty() || count <= 0) continue;
            data.skillTreePurchases.computeIfAbsent(team, id -> new LinkedHashMap<>()).put(node, count);
        }
        readTeamCards(tag.getListOrEmpty("SkillTreeCards"), data.skillTreeTeamCards);
        ListTag bonusLines = tag.getListOrEmpty("SkillTreeBonusLines");
        for (int i = 0; i < bonusLines.size(); i++) {
            CompoundTag t = bonusLines.getCompoundOrEmpty(i);
            UUID team = NbtUtil.getUuid(t, "Team");
            if (team != null) data.skillTreeBonusLines.put(team, NbtUtil.getInt(t, "Count", 0));
        }
        data.eliminatedPlayers.addAll(readUuids(tag.getListOrEmpty("Eliminated")));
        ListTag unique = tag.getListOrEmpty("UniqueClaims");
        for (int i = 0; i < unique.size(); i++) {
            CompoundTag t = unique.getCompoundOrEmpty(i);
            UUID team = NbtUtil.getUuid(t, "Team");
            if (team == null) continue;
            data.uniqueClaimsByTeam.computeIfAbsent(team, id -> new ArrayList<>())
                    .add(new UniqueClaimHistoryEntry(NbtUtil.getString(t, "Slot", ""),
                            NbtUtil.getUuid(t, "Player"),
                            NbtUtil.getString(t, "Name", ""), NbtUtil.getString(t, "Rarity", ""),
                            NbtUtil.getInt(t, "Points", 1), NbtUtil.getInt(t, "Sequence", 1)));
        }
        data.dropSlots = DropSlotsManager.read(NbtUtil.getString(tag, "DropSlots", ""));
        return data;
    }

    /** The saved public fields (the "Fields" tag of save). */
    public CompoundTag saveFields() {
        CompoundTag fields = new CompoundTag();
        for (Field field : SAVED_FIELDS) {
            try {
                writeField(fields, field.getName(), field.getType(), field.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    private static List<Field> savedFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : BingoGameData.class.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !UNSAVED_FIELDS.contains(field.getName())) fields.add(field);
        }
        return List.copyOf(fields);
    }

    private static void writeField(CompoundTag tag, String name, Class<?> type, Object value) {
        if (value == null) return;
        if (type == int.class) {
            tag.putInt(name, (Integer) value);
        } else if (type == boolean.class) {
            tag.putBoolean(name, (Boolean) value);
        } else if (type == long.class) {
            tag.putLong(name, (Long) value);
        } else if (type == float.class) {
            tag.putFloat(name, (Float) value);
        } else if (type == double.class) {
            tag.putDouble(name, (Double) value);
        } else if (type == String.class) {
            tag.putString(name, (String) value);
        } else if (type.isEnum()) {
            tag.putString(name, ((Enum<?>) value).name());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void readField(CompoundTag tag, Field field, BingoGameData data) throws IllegalAccessException {
        String name = field.getName();
        if (!tag.contains(name)) return;
        Class<?> type = field.getType();
        if (type == int.class) {
            field.setInt(data, tag.getIntOr(name, field.getInt(data)));
        } else if (type == boolean.class) {
            field.setBoolean(data, tag.getBooleanOr(name, field.getBoolean(data)));
        } else if (type == long.class) {
            field.setLong(data, tag.getLongOr(name, field.getLong(data)));
        } else if (type == float.class) {
            field.setFloat(data, tag.getFloatOr(name, field.getFloat(data)));
        } else if (type == double.class) {
            field.setDouble(data, tag.getDoubleOr(name, field.getDouble(data)));
        } else if (type == String.class) {
            field.set(data, tag.getStringOr(name, (String) field.get(data)));
        } else if (type.isEnum()) {
            String value = tag.getStringOr(name, "");
            try {
                field.set(data, Enum.valueOf((Class<? extends Enum>) type, value));
            } catch (IllegalArgumentException ignored) {
                // An unknown constant keeps the default.
            }
        }
    }

    public static CompoundTag writeCard(BingoCard card) {
        CompoundTag tag = new CompoundTag();
        NbtUtil.putInt(tag, "Size", card.getSize());
        ListTag cells = new ListTag();
        for (int y = 0; y < card.getSize(); y++) {
            for (int x = 0; x < card.getSize(); x++) {
                BingoSlot slot = card.getSlot(x, y);
                if (slot == null) continue;
                CompoundTag cell = new CompoundTag();
                NbtUtil.putInt(cell, "X", x);
                NbtUtil.putInt(cell, "Y", y);
                NbtUtil.putString(cell, "Id", slot.getId());
                NbtUtil.putString(cell, "Name", slot.getName());
                NbtUtil.putString(cell, "Category", slot.getCategory());
                NbtUtil.putString(cell, "Rarity", slot.getRarity());
                NbtUtil.putInt(cell, "Count", slot.getRequiredCount());
                cells.add(cell);
            }
        }
        NbtUtil.putTag(tag, "Cells", cells);
        return tag;
    }

    /** The saved card, or null when none was saved. */
    public static BingoCard readCard(CompoundTag tag) {
        int cardSize = NbtUtil.getInt(tag, "Size", -1);
        if (cardSize < 0) return null;
        BingoCard card = new BingoCard(cardSize);
        ListTag cells = tag.getListOrEmpty("Cells");
        for (int i = 0; i < cells.size(); i++) {
            CompoundTag cell = cells.getCompoundOrEmpty(i);
            int x = NbtUtil.getInt(cell, "X", -1);
            int y = NbtUtil.getInt(cell, "Y", -1);
            if (x < 0 || y < 0 || x >= cardSize || y >= cardSize) continue;
            card.setSlot(x, y, new BingoSlot(NbtUtil.getString(cell, "Id", ""), NbtUtil.getString(cell, "Name", ""),
                    NbtUtil.getString(cell, "Category", ""), NbtUtil.getString(cell, "Rarity", ""),
                    NbtUtil.getInt(cell, "Count", 1)));
        }
        return card;
    }

    private static ListTag writeStrings(Collection<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            if (value == null) continue;
            CompoundTag t = new CompoundTag();
            NbtUtil.putString(t, "V", value);
            list.add(t);
        }
        return list;
    }

    private static List<String> readStrings(ListTag list) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            values.add(NbtUtil.getString(list.getCompoundOrEmpty(i), "V", ""));
        }
        return values;
    }

    /** Each team's card, written with its team. */
    private static ListTag writeTeamCards(Map<UUID, BingoCard> cards) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, BingoCard> entry : cards.entrySet()) {
            CompoundTag t = writeCard(entry.getValue());
            t.putIntArray("Team", UUIDUtil.uuidToIntArray(entry.getKey()));
            list.add(t);
        }
        return list;
    }

    private static void readTeamCards(ListTag list, Map<UUID, BingoCard> cards) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            UUID team = NbtUtil.getUuid(t, "Team");
            BingoCard card = readCard(t);
            if (team != null && card != null) cards.put(team, card);
        }
    }

    private static ListTag writeUuids(Collection<UUID> values) {
        ListTag list = new ListTag();
        for (UUID value : values) {
            if (value == null) continue;
            CompoundTag t = new CompoundTag();
            t.putIntArray("V", UUIDUtil.uuidToIntArray(value));
            list.add(t);
        }
        return list;
    }

    private static List<UUID> readUuids(ListTag list) {
        List<UUID> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            UUID id = NbtUtil.getUuid(list.getCompoundOrEmpty(i), "V");
            if (id != null) values.add(id);
        }
        return values;
    }
}
