/*
 * Starts online bingo matches on the server, either from a JSON match definition or from seed
 * strings that were already generated. startResolvedMatch parses the definition and builds
 * settings, world and card seeds with generate. It writes them into the server's BingoGameData,
 * flags a pending start and queues world regeneration; finalizePendingOnlineMatch then decodes the
 * stored card seed and starts the game. startPublishedMatch follows the same pending path with
 * ready-made seeds, while startFreshWorldMatch starts at once without regeneration. Generation
 * fills a throwaway BingoGameData and uses separate Random streams, each seeded from matchSeed XOR
 * a fixed constant, so one match seed fixes card, rerolls, mines and custom world values.
 */
package com.obrolio.jamiebingo.bingo;

import com.google.gson.Gson;
import com.obrolio.jamiebingo.casino.CasinoModeManager;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.mines.MineModeManager;
import com.obrolio.jamiebingo.quest.QuestDatabase;
import com.obrolio.jamiebingo.quest.QuestDefinition;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.world.WorldRegenerationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class OnlineMatchStartManager {
    /**
     * Shared by parseDefinition; Gson maps JSON keys onto ResolvedMatchDefinition fields by name.
     */
    private static final Gson GSON = new Gson();

    private OnlineMatchStartManager() {
    }

    /**
     * Returns false if the server is null, the JSON is blank, there is no data, a game is active,
     * parsing fails or generate returns null. On success no game is running yet: the seeds are
     * stored and a regeneration is queued, and the stored card seed is what
     * finalizePendingOnlineMatch decodes.
     */
    public static boolean startResolvedMatch(MinecraftServer server, String matchId, String definitionJson) {
        if (server == null || definitionJson == null || definitionJson.isBlank()) {
            return false;
        }
        BingoGameData data = BingoGameData.get(server);
        // The active check means a running game's data is never overwritten by a new match.
        if (data == null || data.isActive()) {
            return false;
        }
        ResolvedMatchDefinition definition = parseDefinition(definitionJson);
        if (definition == null) {
            return false;
        }
        GeneratedMatch generated = generate(server, definition);
        if (generated == null) {
            return false;
        }

        // Decodes the world seed into the live world fields; if it cannot be decoded, only the
        // seed text and the new-seed flag are set.
        applyPublishedWorldSettings(data, generated.worldSeed());
        // A null id is stored as empty, and an empty id makes startOnlinePregamePhasesOrFinalize
        // treat the match as not online.
        data.activeOnlineMatchId = matchId == null ? "" : matchId;
        // The new match starts without an earlier match's casino mode (its card seed sets its own)
        // or shared spawn.
        data.casinoMode = 0;
        data.gameStartSpawnPrepared = false;
        data.activeOnlineSettingsSeed = generated.settingsSeed();
        data.activeOnlineWorldSeed = generated.worldSeed();
        data.activeOnlineCardSeed = generated.cardSeed();
        // Together with the next two flags, this marks the match as waiting on the queued
        // regeneration; startFreshWorldMatch sets the opposite combination.
        data.setPendingOnlineMatchStart();
        data.pendingStartAfterWorldRegen = true;
        data.worldFreshSeedPrepared = false;
        // The changed data is marked for saving before regeneration is queued.
        SavedDataUtil.markDirty(data);
        WorldRegenerationManager.queueRegeneration(server, "start_game");
        return true;
    }

    /**
     * Runs the same parse and generate steps as startResolvedMatch but leaves the server's game
     * data untouched, returning the three seeds or null on any failure.
     */
    public static GeneratedMatch prepareResolvedMatch(MinecraftServer server, String definitionJson) {
        if (server == null || definitionJson == null || definitionJson.isBlank()) {
            return null;
        }
        ResolvedMatchDefinition definition = parseDefinition(definitionJson);
        if (definition == null) {
            return null;
        }
        return generate(server, definition);
    }

    /**
     * Uses already-encoded seeds, so only the card seed must be non-blank; null settings or world
     * seeds are stored as empty strings. Otherwise it follows the same pending,
     * regenerate-then-start path as startResolvedMatch.
     */
    public static boolean startPublishedMatch(MinecraftServer server, String matchId, String settingsSeed, String worldSeed, String cardSeed) {
        if (server == null || cardSeed == null || cardSeed.isBlank()) {
            return false;
        }
        BingoGameData data = BingoGameData.get(server);
        if (data == null || data.isActive()) {
            return false;
        }

        applyPublishedWorldSettings(data, worldSeed);
        data.activeOnlineMatchId = matchId == null ? "" : matchId;
        data.casinoMode = 0;
        data.gameStartSpawnPrepared = false;
        data.activeOnlineSettingsSeed = settingsSeed == null ? "" : settingsSeed;
        data.activeOnlineWorldSeed = worldSeed == null ? "" : worldSeed;
        data.activeOnlineCardSeed = cardSeed;
        data.setPendingOnlineMatchStart();
        data.pendingStartAfterWorldRegen = true;
        data.worldFreshSeedPrepared = false;
        SavedDataUtil.markDirty(data);
        WorldRegenerationManager.queueRegeneration(server, "start_game");
        return true;
    }

    /**
     * Starts the game immediately in the current world instead of queueing regeneration, so the
     * pending flag is cleared and worldFreshSeedPrepared is set to true.
     */
    public static boolean startFreshWorldMatch(MinecraftServer server, String matchId, String settingsSeed, String worldSeed, String cardSeed) {
        if (server == null || cardSeed == null || cardSeed.isBlank()) {
            return false;
        }
        BingoGameData data = BingoGameData.get(server);
        if (data == null || data.isActive()) {
            return false;
        }

        applyPublishedWorldSettings(data, worldSeed);
        data.activeOnlineMatchId = matchId == null ? "" : matchId;
        data.casinoMode = 0;
        data.gameStartSpawnPrepared = false;
        data.activeOnlineSettingsSeed = settingsSeed == null ? "" : settingsSeed;
        data.activeOnlineWorldSeed = worldSeed == null ? "" : worldSeed;
        data.activeOnlineCardSeed = cardSeed;
        data.clearPendingOnlineMatchStart();
        data.worldFreshSeedPrepared = true;
        // The data is marked dirty before decoding, so if the card seed fails to decode or the
        // start fails, the new seeds and flags stay stored and the method returns false.
        SavedDataUtil.markDirty(data);

        CardSeedCodec.SeedData seedData = CardSeedCodec.decode(cardSeed);
        if (seedData == null) {
            return false;
        }
        if (!data.startGameFromSeed(server, seedData)) {
            return false;
        }
        // Broadcasting comes after startGameFromSeed because the spawn text reads
        // gameStartSpawnPrepared, which was reset to false above.
        broadcastStartDetails(server, data);
        startOnlinePregamePhasesOrFinalize(server, data);
        SavedDataUtil.markDirty(data);
        return true;
    }

    /**
     * Decodes the stored card seed and starts the game. It returns silently when there is no data,
     * a game is already active, or the seed is blank or cannot be decoded.
     */
    public static void finalizePendingOnlineMatch(MinecraftServer server) {
        if (server == null) {
            return;
        }
        BingoGameData data = BingoGameData.get(server);
        if (data == null || data.isActive()) {
            return;
        }
        // A null seed is treated as blank, so nothing starts.
        String cardSeed = data.activeOnlineCardSeed == null ? "" : data.activeOnlineCardSeed;
        if (cardSeed.isBlank()) {
            return;
        }
        CardSeedCodec.SeedData seedData = CardSeedCodec.decode(cardSeed);
        if (seedData == null) {
            return;
        }
        // The pending flag is cleared after a successful decode but before the start attempt, so a
        // failed startGameFromSeed still leaves it cleared.
        data.clearPendingOnlineMatchStart();
        if (!data.startGameFromSeed(server, seedData)) {
            return;
        }
        broadcastStartDetails(server, data);
        startOnlinePregamePhasesOrFinalize(server, data);
        SavedDataUtil.markDirty(data);
    }

    /**
     * Hands off to CasinoModeManager unless the match is an online one with draft or rerolls, in
     * which case it only marks the data dirty.
     */
    private static void startOnlinePregamePhasesOrFinalize(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null) {
            return;
        }
        // Online matches with draft or rerolls do not start the local pregame phases here.
        boolean onlineSplitWorld = data.activeOnlineMatchId != null && !data.activeOnlineMatchId.isBlank();
        // casinoMode 2 is the value applyDefinition gives a non-blind match with draft enabled.
        if (onlineSplitWorld && (data.casinoMode == 2 || data.rerollsPerPlayer > 0)) {
            SavedDataUtil.markDirty(data);
            return;
        }
        CasinoModeManager.startPregamePhasesOrFinalize(server, data);
    }

    /**
     * Works on a fresh BingoGameData rather than the server's, so generating seeds changes no live
     * state. It returns null if the card cannot be built or the reroll pass yields null.
     */
    private static GeneratedMatch generate(MinecraftServer server, ResolvedMatchDefinition definition) {
        BingoGameData data = new BingoGameData();
        applyDefinition(data, definition);
        // Blind mode turns draft and rerolls off whatever the definition asks for, matching the
        // casinoMode and rerollsPerPlayer values set in applyDefinition.
        boolean blindMode = data.winCondition == WinCondition.BLIND;
        boolean draftEnabled = definition.draftEnabled && !blindMode;
        boolean rerollsEnabled = definition.rerollsEnabled && !blindMode;

        // The world seed is encoded from matchSeed together with the world fields applyDefinition
        // just filled, so it must come after applyDefinition.
        String encodedWorldSeed = WorldRegenerationManager.encodeSettingsSeed(definition.matchSeed, data);
        data.worldSetSeedText = encodedWorldSeed;

        // Each random stream gets its own Random seeded from matchSeed, so the same definition
        // always gives the same card, and reroll draws never shift the card picks.
        Random cardRng = new Random(definition.matchSeed ^ 0x5DEECE66DL);
        BingoCard card;
        // With draft on, the card is only constructed with its size here, and no generator call
        // places slots on it.
        if (draftEnabled) {
            card = new BingoCard(data.size);
        } else {
            card = ConfigurableCardGenerator.generate(
                    data.size,
                    data.difficulty,
                    data.composition,
                    data.questPercent,
                    server,
                    data,
                    data.getGenerationBlacklistForPreview(),
                    cardRng
            );
        }
        if (card == null) {
            return null;
        }

        // One reroll per player, at least one: playerCount 4 gives 4 rerolls, while 0 or a
        // negative count gives 1.
        int playerCount = Math.max(1, definition.playerCount);
        int totalRealRerolls = rerollsEnabled ? playerCount : 0;
        if (totalRealRerolls > 0) {
            // Rerolls work on a copy and use a stream independent of cardRng.
            card = applyDeterministicRerolls(server, data, card, definition.matchSeed ^ 0x5245524F4C4CL, totalRealRerolls);
        }
        if (card == null) {
            return null;
        }

        // Holds the generation settings that go into the card seed alongside the card.
        CompoundTag settingsTag = SettingsSeedCodec.createSettingsTag(data, server);
        // When mines are on, the chosen source quest ids, minus null and blank ones, go into the
        // tag under SelectedMineSourceIds; an empty selection adds no key.
        if (data.minesEnabled) {
            Random mineRng = new Random(definition.matchSeed ^ 0x4D494E45L);
            ListTag selectedIds = new ListTag();
            for (String id : MineModeManager.selectedSourceQuestIds(data, mineRng)) {
                if (id != null && !id.isBlank()) {
                    selectedIds.add(StringTag.valueOf(id));
                }
            }
            if (!selectedIds.isEmpty()) {
                NbtUtil.putTag(settingsTag, "SelectedMineSourceIds", selectedIds);
            }
        }
        // The card seed packs the settings tag and the single generated card together.
        String encodedCardSeed = CardSeedCodec.encode(settingsTag, List.of(card));
        String encodedSettingsSeed = SettingsSeedCodec.encode(data, server);
        // If the settings encoder gives nothing, the settings seed is derived from the card seed
        // instead.
        if (encodedSettingsSeed == null || encodedSettingsSeed.isBlank()) {
            encodedSettingsSeed = SettingsSeedCodec.fromCardSeed(encodedCardSeed);
        }
        return new GeneratedMatch(encodedSettingsSeed, encodedWorldSeed, encodedCardSeed);
    }

    /**
     * Sets every option this method touches to a fixed value, except those it takes from the
     * definition: win, card size and difficulty, hostile mobs, hunger, keep inventory, hardcore,
     * draft, rerolls, world type, surface cave biomes, prelit portals, and matchSeed for custom
     * worlds.
     */
    private static void applyDefinition(BingoGameData data, ResolvedMatchDefinition definition) {
        data.worldUseNewSeedEachGame = true;
        // The win condition is set first because the start delay, chat hiding, casino mode and
        // reroll lines below test for BLIND.
        data.winCondition = parseWin(definition.win);

        data.randomWinConditionIntent = false;
        data.composition = CardComposition.HYBRID_CATEGORY;
        data.questPercent = 35;
        data.categoryLogicEnabled = true;
        data.rarityLogicEnabled = true;
        data.itemColorVariantsSeparate = false;
        // Clamped to 1..10, so a cardSize of 0 becomes 1 and 12 becomes 10.
        data.size = Math.max(1, Math.min(10, definition.cardSize));
        data.randomSizeIntent = false;
        // A value such as " HARD" becomes "hard"; anything other than easy, normal or hard falls
        // back to "normal".
        data.difficulty = normalizeDifficulty(definition.cardDifficulty, "normal");
        data.randomDifficultyIntent = false;

        data.randomEffectsArmed = false;
        data.randomEffectsIntervalIntent = false;
        data.randomEffectsIntervalSeconds = 0;
        data.rtpEnabled = false;
        data.randomRtpIntent = false;
        data.pvpEnabled = false;
        data.randomPvpIntent = false;
        data.adventureMode = false;
        data.hostileMobsEnabled = definition.hostileMobsEnabled;
        data.randomHostileMobsIntent = false;
        data.hungerEnabled = definition.hungerEnabled;
        data.randomHungerIntent = false;
        data.keepInventoryEnabled = definition.keepInventoryEnabled;
        data.randomKeepInventoryIntent = false;
        data.hardcoreEnabled = definition.hardcoreEnabled;
        data.randomHardcoreIntent = false;
        data.daylightMode = 0;
        data.randomDaylightIntent = false;
        // Blind matches start with no delay; others wait 60 seconds.
        data.bingoStartDelaySeconds = data.winCondition == WinCondition.BLIND ? 0 : 60;
        data.countdownEnabled = false;
        data.countdownMinutes = 0;
        data.rushEnabled = false;
        data.rushSeconds = 60;
        data.allowLateJoin = false;
        data.registerMode = 0;
        data.teamSyncEnabled = false;
        data.shuffleEnabled = false;
        data.randomShuffleIntent = false;
        data.starterKitMode = 0;

        data.hideGoalDetailsInChat = data.winCondition == WinCondition.BLIND;
        // Draft maps to casinoMode 2 only outside blind mode; this is the value
        // startOnlinePregamePhasesOrFinalize checks.
        data.casinoMode = data.winCondition == WinCondition.BLIND ? 0 : (definition.draftEnabled ? 2 : 0);
        data.rerollsPerPlayer = data.winCondition == WinCondition.BLIND ? 0 : (definition.rerollsEnabled ? 1 : 0);
        data.randomRerollsIntent = false;
        data.fakeRerollsEnabled = false;
        data.fakeRerollsPerPlayer = 0;
        data.minesEnabled = false;
        data.mineAmount = 1;
        data.mineTimeSeconds = 60;
        data.powerSlotEnabled = false;
        data.powerSlotIntervalSeconds = 48;
        data.teamChestEnabled = false;

        // Only world types 1 and 3 are kept; for example, 2 or 4 becomes 0.
        data.worldTypeMode = definition.worldTypeMode == 1 || definition.worldTypeMode == 3 ? definition.worldTypeMode : 0;
        data.worldSingleBiomeId = "minecraft:plains";
        data.worldSurfaceCaveBiomes = definition.surfaceCaveBiomes;
        // Clamped to 0..3, so 5 becomes 3.
        data.prelitPortalsMode = Math.max(0, Math.min(3, definition.prelitPortalsMode));

        // The custom world type samples biome size, hilliness and structure frequency from one
        // shared Random, so their order fixes which value each one gets for a given matchSeed.
        if (data.worldTypeMode == 3) {
            Random customWorldRng = new Random(definition.matchSeed ^ 0x435553544F4D4CL);
            data.worldCustomBiomeSizeBlocks = biasedPercentToBiomeSize(sampleBiasedPercent(customWorldRng, 50));
            data.worldTerrainHillinessPercent = sampleBiasedPercent(customWorldRng, 50);
            data.worldStructureFrequencyPercent = sampleBiasedStructureFrequency(customWorldRng, 200);
        } else {
            // Fixed world values for every type other than custom.
            data.worldTerrainHillinessPercent = 50;
            data.worldStructureFrequencyPercent = 100;
            data.worldCustomBiomeSizeBlocks = 96;
        }
    }

    /**
     * Fills the card slot by slot in row-major order. Each slot rolls up to three candidates and
     * choiceRng, seeded from seed, picks one. It returns null if any slot gets no candidate at
     * all.
     */
    private static BingoCard generateDeterministicDraftCard(MinecraftServer server, BingoGameData data, long seed) {
        if (data == null || data.size <= 0) {
            return null;
        }
        BingoCard card = new BingoCard(data.size);
        Set<String> usedKeys = new HashSet<>();
        Map<String, Integer> categoryCounts = new HashMap<>();
        Random choiceRng = new Random(seed);
        int totalSlots = data.size * data.size;
        // Index to cell: with size 5, index 7 gives x = 2 and y = 1.
        for (int index = 0; index < totalSlots; index++) {
            List<ResolvedSlot> choices = new ArrayList<>();
            // Candidates are checked against a copy of the used keys, so the three offers for a
            // slot are distinct, and only the chosen one blocks later slots.
            Set<String> tempUsed = new HashSet<>(usedKeys);
            for (int i = 0; i < 3; i++) {
                ResolvedSlot rolled = ConfigurableCardGenerator.rollResolvedSlot(
                        data,
                        server,
                        tempUsed,
                        categoryCounts,
                        data.difficulty,
                        data.composition,
                        data.questPercent,
                        data.getBlacklistedSlotIds()
                );
                if (rolled == null) {
                    break;
                }
                choices.add(rolled);
                // Recording the candidate's group key makes the next roll for this slot skip it.
                tempUsed.add(groupKeyForResolved(rolled, data));
            }
            if (choices.isEmpty()) {
                return null;
            }
            ResolvedSlot chosen = choices.get(choiceRng.nextInt(choices.size()));
            BingoSlot slot = new BingoSlot(chosen.id, chosen.name, chosen.category, chosen.rarity);
            int x = index % data.size;
            int y = index / data.size;
            card.setSlot(x, y, slot);
            // Only the chosen slot's group key and category are added to the running totals that
            // later rolls respect.
            usedKeys.add(groupKeyForResolved(chosen, data));
            if (chosen.category != null && !chosen.category.isBlank()) {
                categoryCounts.merge(chosen.category, 1, Integer::sum);
            }
        }
        return card;
    }

    /**
     * Each pass picks a random cell and replaces its slot with a new roll that respects the card's
     * other keys and category counts. The same cell may be picked more than once, and a null roll
     * leaves the slot as it was. It returns sourceCard itself when there is nothing to do.
     */
    private static BingoCard applyDeterministicRerolls(MinecraftServer server, BingoGameData data, BingoCard sourceCard, long seed, int totalRerolls) {
        if (data == null || sourceCard == null || totalRerolls <= 0) {
            return sourceCard;
        }
        // Working on a copy leaves the caller's card unchanged.
        BingoCard card = copyCard(sourceCard);
        Random rerollRng = new Random(seed);
        // At least 1 so that the nextInt bound stays positive.
        int size = Math.max(1, card.getSize());
        for (int i = 0; i < totalRerolls; i++) {
            int slotIndex = rerollRng.nextInt(size * size);
            int x = slotIndex % size;
            int y = slotIndex / size;
            BingoSlot oldSlot = card.getSlot(x, y);
            if (oldSlot == null) {
                continue;
            }
            // Keys and counts are rebuilt on every pass because the previous pass may have changed
            // the card.
            Set<String> usedKeys = buildUsedKeys(card, data);
            // Dropping the old slot's key frees its group for the replacement roll.
            usedKeys.remove(groupKeyForBingoSlot(oldSlot, data));
            Map<String, Integer> categoryCounts = buildCategoryCounts(card);
            if (oldSlot.getCategory() != null && !oldSlot.getCategory().isBlank()) {
                // The old slot's category count goes down by one, but never below zero.
                categoryCounts.computeIfPresent(oldSlot.getCategory(), (key, value) -> Math.max(0, value - 1));
            }
            ResolvedSlot resolved = ConfigurableCardGenerator.rollResolvedSlot(
                    data,
                    server,
                    usedKeys,
                    categoryCounts,
                    data.difficulty,
                    data.composition,
                    data.questPercent,
                    data.getBlacklistedSlotIds(),
                    rerollRng
            );
            if (resolved != null) {
                card.setSlot(x, y, new BingoSlot(resolved.id, resolved.name, resolved.category, resolved.rarity));
            }
        }
        return card;
    }

    /**
     * Builds a new BingoSlot for each filled cell so that later setSlot calls on the copy cannot
     * touch the source; empty cells stay unset.
     */
    private static BingoCard copyCard(BingoCard source) {
        if (source == null) {
            return null;
        }
        BingoCard copy = new BingoCard(source.getSize());
        int size = source.getSize();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                BingoSlot slot = source.getSlot(x, y);
                if (slot != null) {
                    copy.setSlot(x, y, new BingoSlot(slot.getId(), slot.getName(), slot.getCategory(), slot.getRarity()));
                }
            }
        }
        return copy;
    }

    /**
     * Counts slots per non-blank category; null cells and blank categories are skipped.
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
     * Collects the group key of every filled cell; slots with a blank id add "".
     */
    private static Set<String> buildUsedKeys(BingoCard card, BingoGameData data) {
        Set<String> keys = new HashSet<>();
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
     * For ids starting with "quest.", this uses the database's quest group key, or "quest:" plus
     * the rest of the id if the quest is unknown, so "quest.foo" gives "quest:foo". Items use
     * their color-variant group unless variants are kept separate; a null slot or blank id gives
     * "".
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
            if (quest != null) {
                return ColorVariantUtil.questGroupKey(quest);
            }
            return "quest:" + id.substring("quest.".length());
        }
        boolean separate = data != null && data.itemColorVariantsSeparate;
        return separate ? id : ColorVariantUtil.itemGroupKey(id);
    }

    /**
     * Follows the same rules as groupKeyForBingoSlot, but picks the quest branch from the isQuest
     * flag rather than the id prefix.
     */
    private static String groupKeyForResolved(ResolvedSlot slot, BingoGameData data) {
        if (slot == null || slot.id == null || slot.id.isBlank()) {
            return "";
        }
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
     * Trims and lowercases the value, keeping only easy, normal or hard; null or anything else
     * returns fallback.
     */
    private static String normalizeDifficulty(String value, String fallback) {
        String lowered = value == null ? "" : value.trim().toLowerCase();
        return lowered.equals("easy") || lowered.equals("normal") || lowered.equals("hard") ? lowered : fallback;
    }

    /**
     * A normal draw with standard deviation 18 around target, rounded and clamped to 0..100:
     * target 50 and a draw of 1.5 give 77.
     */
    private static int sampleBiasedPercent(Random rng, int target) {
        double raw = target + (rng.nextGaussian() * 18.0);
        return Math.max(0, Math.min(100, (int) Math.round(raw)));
    }

    /**
     * A wider spread of 55 around target, so with target 200 a draw of -1 gives 145 before
     * BingoGameData applies its own clamp.
     */
    private static int sampleBiasedStructureFrequency(Random rng, int target) {
        double raw = target + (rng.nextGaussian() * 55.0);
        return BingoGameData.clampWorldStructureFrequency((int) Math.round(raw));
    }

    /**
     * Maps 1..100 linearly onto 40..100 blocks: 50 gives t = 49/99 ≈ 0.495, so 40 + 30 = 70; 0 or
     * less gives 40.
     */
    private static int biasedPercentToBiomeSize(int percent) {
        double t = Math.max(0.0, Math.min(1.0, (percent - 1) / 99.0));
        int blocks = 40 + (int) Math.round(60.0 * t);
        return BingoGameData.clampWorldBiomeSize(blocks);
    }

    /**
     * Trims and uppercases the value, so " line" becomes LINE. Null, unknown names and any other
     * enum constant all become FULL.
     */
    private static WinCondition parseWin(String value) {
        try {
            WinCondition parsed = WinCondition.valueOf(value == null ? "FULL" : value.trim().toUpperCase());
            return switch (parsed) {
                case FULL, LINE, BLIND, RANDOM -> parsed;
                default -> WinCondition.FULL;
            };
        } catch (Exception ignored) {
            return WinCondition.FULL;
        }
    }

    /**
     * Decodes the world seed string into the world fields. If it cannot be decoded, only the seed
     * text is stored and new-seed-each-game stays true; imported-template options are always
     * cleared on success.
     */
    private static void applyPublishedWorldSettings(BingoGameData data, String worldSeed) {
        if (data == null) {
            return;
        }
        String seedText = worldSeed == null ? "" : worldSeed;
        data.worldUseNewSeedEachGame = true;
        data.worldSetSeedText = seedText;
        WorldRegenerationManager.ParsedSettingsSeed parsed = WorldRegenerationManager.decodeSettingsSeed(seedText);
        if (parsed == null) {
            return;
        }
        data.worldUseNewSeedEachGame = parsed.newSeedEachGame();
        // Mode 5 maps to 3, and others are clamped to 0..4, so 7 becomes 4 and -1 becomes 0.
        data.worldTypeMode = parsed.worldTypeMode() == 5 ? 3 : Math.max(0, Math.min(4, parsed.worldTypeMode()));
        data.worldSmallBiomes = false;
        data.worldCustomBiomeSizeBlocks = BingoGameData.clampWorldBiomeSize(parsed.biomeSizeBlocks());
        data.worldTerrainHillinessPercent = BingoGameData.clampWorldTerrainHilliness(parsed.terrainHillinessPercent());
        data.worldStructureFrequencyPercent = BingoGameData.clampWorldStructureFrequency(parsed.structureFrequencyPercent());
        data.worldSurfaceCaveBiomes = parsed.surfaceCaveBiomes();
        data.worldSingleBiomeId = parsed.singleBiomeId() == null || parsed.singleBiomeId().isBlank() ? "minecraft:plains" : parsed.singleBiomeId();
        data.adventureMode = parsed.adventureMode();
        data.prelitPortalsMode = BingoGameData.clampPrelitPortalsMode(parsed.prelitPortalsMode());
        // Separate dimensions are allowed only when a new seed is used each game; otherwise the
        // mode is forced to 0.
        data.worldSeparateDimensionsMode = parsed.newSeedEachGame()
                ? BingoGameData.clampSeparateDimensionsMode(parsed.separateDimensionsMode())
                : 0;
        data.worldSeparateDimensionsSameSeed = parsed.separateDimensionsSameSeed();
        data.worldUseImportedTemplate = false;
        data.worldImportedModeSelected = false;
        data.worldImportedTemplateName = "";
        data.worldImportedSpawnSet = false;
        data.worldRngEnabled = parsed.rngEnabled();
    }

    /**
     * Malformed JSON returns null instead of throwing, and callers treat that as a failed start.
     */
    private static ResolvedMatchDefinition parseDefinition(String definitionJson) {
        try {
            return GSON.fromJson(definitionJson, ResolvedMatchDefinition.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sends each online player two lines, the world seed and the spawn. The seed is the online
     * world seed if set, otherwise worldSetSeedText, and the spawn shows "unknown" until
     * gameStartSpawnPrepared is true.
     */
    private static void broadcastStartDetails(MinecraftServer server, BingoGameData data) {
        if (server == null || data == null) {
            return;
        }
        String seedToPrint = data.activeOnlineWorldSeed != null && !data.activeOnlineWorldSeed.isBlank()
                ? data.activeOnlineWorldSeed
                : data.worldSetSeedText;
        String spawnText = data.gameStartSpawnPrepared
                ? data.gameStartSpawnX + ", " + data.gameStartSpawnY + ", " + data.gameStartSpawnZ
                : "unknown";
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(ComponentUtil.literal("[Bingo] Online world seed: " + seedToPrint));
            player.sendSystemMessage(ComponentUtil.literal("[Bingo] Online spawn: " + spawnText));
        }
    }

    /**
     * The three encoded strings produced by generate and stored on BingoGameData by
     * startResolvedMatch.
     */
    public record GeneratedMatch(String settingsSeed, String worldSeed, String cardSeed) {
    }

    /**
     * Gson fills this class from the definition JSON; fields whose keys are missing keep the
     * defaults set here.
     */
    public static final class ResolvedMatchDefinition {
        /**
         * Seeds every Random used in generate and applyDefinition, so equal values give identical
         * matches.
         */
        public long matchSeed;
        public String win = "FULL";
        public int cardSize = 5;
        public String cardDifficulty = "normal";
        public String gameDifficulty = "normal";
        public boolean effectsEnabled = false;
        public boolean rtpEnabled = false;
        public boolean hostileMobsEnabled = true;
        public boolean hungerEnabled = true;
        public boolean naturalRegenEnabled = true;
        public boolean keepInventoryEnabled = false;
        public boolean hardcoreEnabled = false;
        public boolean teamChestEnabled = true;
        public boolean minesEnabled = false;
        public boolean powerSlotEnabled = false;
        public boolean draftEnabled = false;
        public boolean rerollsEnabled = false;
        public boolean fakeRerollsEnabled = false;
        /**
         * When rerolls are on and the match is not blind, generate applies max(1, playerCount)
         * rerolls.
         */
        public int playerCount = 1;
        public int worldTypeMode = 0;
        public boolean surfaceCaveBiomes = false;
        public int prelitPortalsMode = 0;
    }
}
