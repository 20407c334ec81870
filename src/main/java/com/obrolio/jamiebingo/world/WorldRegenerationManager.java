package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.bingo.OnlineMatchStartManager;
import com.obrolio.jamiebingo.bingo.WinCondition;
import com.obrolio.jamiebingo.cardswap.CardSwapManager;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityRotationUtil;
import com.obrolio.jamiebingo.util.LevelSpawnUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.util.ServerLevelUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.util.ServerPlayerTeleportUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rebuilds the play worlds: the managed dimensions (generated, imported or separate per owner) are
 * unloaded, their files deleted and fresh levels created, while the vanilla overworld stays the
 * lobby. A queued regeneration runs one stage per server tick; worldRegenStage names the stage
 * for the generation lock screen. When it finishes, a start that waits for it continues.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class WorldRegenerationManager {
    private static final Logger LOGGER = LogManager.getLogger("jamiebingo");
    private static final String SETTINGS_SEED_PREFIX = "JBW1-";
    /** The stages in order, as the generation lock screen names them. */
    private static final List<String> STAGES = List.of("queued", "starting", "moving_players", "saving",
            "waiting_recreate", "unloading", "deleting", "recreating", "preloading");

    private WorldRegenerationManager() {}

    /**
     * Queues a regeneration of the play worlds; the reason ("start_game", "import_custom_world",
     * "card_swap") only names the caller. While one is queued or running, another request is
     * ignored: the running one already gives fresh worlds.
     */
    public static void queueRegeneration(MinecraftServer server, String reason) {
        if (server == null) return;
        BingoGameData data = BingoGameData.get(server);
        if (data.worldRegenQueued || data.worldRegenInProgress) return;
        data.worldRegenQueued = true;
        data.worldRegenStage = "queued";
        SavedDataUtil.markDirty(data);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        BingoGameData data = BingoGameData.get(server);
        if (!data.worldRegenQueued && !data.worldRegenInProgress) return;
        String stage = data.worldRegenStage == null ? "" : data.worldRegenStage;
        try {
            runStage(server, data, stage);
        } catch (Exception error) {
            LOGGER.warn("[JamieBingo] World regeneration failed at stage " + stage, error);
            BroadcastHelper.broadcast(server, ComponentUtil.literal("[Bingo] World regeneration failed: "
                    + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage())));
            finish(server, data, false);
            return;
        }
        int next = STAGES.indexOf(stage) + 1;
        if (next <= 0 || next >= STAGES.size()) {
            finish(server, data, true);
        } else {
            data.worldRegenStage = STAGES.get(next);
            SavedDataUtil.markDirty(data);
        }
    }

    private static void runStage(MinecraftServer server, BingoGameData data, String stage) throws Exception {
        switch (stage) {
            case "queued" -> {
                data.worldRegenQueued = false;
                data.worldRegenInProgress = true;
            }
            case "moving_players" -> movePlayersToLobby(server, data);
            case "saving" -> server.saveEverything();
            case "unloading" -> unloadManagedLevels(server);
            case "deleting" -> deleteTree(server.getWorldPath(LevelResource.ROOT).resolve("dimensions").resolve("jamiebingo"));
            case "recreating" -> recreate(server, data);
            case "preloading" -> {
                SeparateDimensionManager.resetEnvironmentForGameStart(server);
                SeparateDimensionManager.syncClearWeatherForGameStart(server);
            }
            default -> {
                // "starting" and "waiting_recreate" only show on the lock screen for a tick.
            }
        }
    }

    private static void finish(MinecraftServer server, BingoGameData data, boolean succeeded) {
        data.worldRegenQueued = false;
        data.worldRegenInProgress = false;
        data.worldRegenStage = "";
        SavedDataUtil.markDirty(data);
        if (succeeded) continuePendingStart(server, data);
    }

    /**
     * The start that queued this regeneration (pendingStartAfterWorldRegen) continues here, once.
     * The Card Swap start ("card_swap") calls CardSwapManager.startPlayAfterRegen, and an online
     * start (pendingOnlineMatchStart) calls OnlineMatchStartManager.finalizePendingOnlineMatch.
     */
    private static void continuePendingStart(MinecraftServer server, BingoGameData data) {
        if (!data.pendingStartAfterWorldRegen) return;
        data.pendingStartAfterWorldRegen = false;
        SavedDataUtil.markDirty(data);
        if (data.winCondition == WinCondition.CARD_SWAP && data.cardSwapPlayStarted) {
            CardSwapManager.startPlayAfterRegen(server, data);
        }
        if (data.pendingOnlineMatchStart) OnlineMatchStartManager.finalizePendingOnlineMatch(server);
    }

    /** Players in a play dimension go back to the lobby: the pregame box, or the overworld spawn. */
    public static void movePlayersToLobby(MinecraftServer server, BingoGameData data) {
        ServerLevel lobby = ServerLevelUtil.getOverworld(server);
        if (lobby == null) return;
        BlockPos target = data.pregameBoxActive
                ? new BlockPos(data.pregameBoxX, data.pregameBoxY + 2, data.pregameBoxZ)
                : LevelSpawnUtil.getSpawnPos(lobby);
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player == null || player.level() == null
                    || !SeparateDimensionManager.isManagedGameplayDimension(player.level().dimension())) continue;
            ServerPlayerTeleportUtil.teleport(player, lobby, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
                    Set.of(), LevelSpawnUtil.getSpawnYaw(lobby), EntityRotationUtil.getXRot(player), false);
        }
    }

    /**
     * Each participant goes to the spawn of their play overworld (the imported spawn when the
     * template has one), its levels created first. With no managed play worlds the lobby world is
     * the play world, and nobody moves.
     */
    public static void movePlayersToPlayWorlds(MinecraftServer server, BingoGameData data) {
        if (server == null || !SeparateDimensionManager.enabled(data)) return;
        ensureSeparateLevelsLoaded(server, data);
        for (ServerPlayer player : data.getParticipantPlayers(server)) moveToPlayWorld(server, data, player);
    }

    /** The player goes to the spawn of their play overworld (the imported spawn when the template has one). */
    public static void moveToPlayWorld(MinecraftServer server, BingoGameData data, ServerPlayer player) {
        boolean imported = data.worldUseImportedTemplate && data.worldImportedSpawnSet;
        ServerLevel level = SeparateDimensionManager.overworldFor(server, data, player);
        BlockPos spawn = imported
                ? new BlockPos(data.worldImportedSpawnX, data.worldImportedSpawnY, data.worldImportedSpawnZ)
                : LevelSpawnUtil.getSpawnPos(level);
        ServerPlayerTeleportUtil.teleport(player, level, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, Set.of(),
                imported ? data.worldImportedSpawnYaw : LevelSpawnUtil.getSpawnYaw(level),
                imported ? data.worldImportedSpawnPitch : EntityRotationUtil.getXRot(player), false);
    }

    private static void unloadManagedLevels(MinecraftServer server) {
        List<ResourceKey<Level>> managed = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            if (SeparateDimensionManager.isManagedGameplayDimension(level.dimension())) managed.add(level.dimension());
        }
        for (ResourceKey<Level> key : managed) server.removeLevel(key);
        SeparateDimensionManager.clearRegisteredLevelSeeds();
    }

    /**
     * Picks the base seed (the prepared one, the set seed text, or a new one), points the play at
     * managed dimensions (the imported template, else generated worlds), restores the template and
     * creates the levels.
     */
    private static void recreate(MinecraftServer server, BingoGameData data) throws Exception {
        if (!data.worldFreshSeedPrepared) data.worldRegenBaseSeed = baseSeedFromSettings(data);
        data.worldFreshSeedPrepared = false;
        if (!data.worldUseImportedTemplate) data.worldUseManagedGameplayDimensions = true;
        SavedDataUtil.markDirty(data);
        if (data.worldUseImportedTemplate) CustomWorldTemplateManager.restoreForRegeneration(server, data);
        ensureSeparateLevelsLoaded(server, data);
    }

    private static long baseSeedFromSettings(BingoGameData data) {
        String text = data.worldSetSeedText == null ? "" : data.worldSetSeedText.trim();
        ParsedSettingsSeed parsed = decodeSettingsSeed(text);
        if (parsed != null) return parsed.seed();
        if (!text.isEmpty()) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException notANumber) {
                return text.hashCode();
            }
        }
        return new Random().nextLong();
    }

    /**
     * Creates every missing managed level of the active owners (overworld, nether and end each),
     * seeded per owner from the base seed, and starts its local clock.
     */
    public static void ensureSeparateLevelsLoaded(MinecraftServer server, BingoGameData data) {
        if (server == null || !SeparateDimensionManager.enabled(data)) return;
        Path root = server.getWorldPath(LevelResource.ROOT);
        for (UUID owner : SeparateDimensionManager.activeOwners(server, data)) {
            long seed = SeparateDimensionManager.seedForOwner(data.worldRegenBaseSeed, owner, data.worldSeparateDimensionsSameSeed);
            for (SeparateDimensionManager.Kind kind : SeparateDimensionManager.Kind.values()) {
                ResourceKey<Level> key = SeparateDimensionManager.key(data, owner, kind);
                if (key == null || server.getLevel(key) != null) continue;
                ServerLevel vanilla = server.getLevel(vanillaKey(kind));
                Path folder = root.resolve("dimensions").resolve(key.identifier().getNamespace()).resolve(key.identifier().getPath());
                server.addLevel(new ServerLevel(server, key, folder.resolve("data"), seed, vanilla.dimensionType()));
                SeparateDimensionManager.registerLevelSeed(key, seed);
            }
        }
    }

    private static ResourceKey<Level> vanillaKey(SeparateDimensionManager.Kind kind) {
        return switch (kind) {
            case OVERWORLD -> Level.OVERWORLD;
            case NETHER -> Level.NETHER;
            case END -> Level.END;
        };
    }

    private static void deleteTree(Path target) throws IOException {
        if (!Files.exists(target)) return;
        Files.walkFileTree(target, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException {
                if (error != null) throw error;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // ---- Online fresh world ----

    /** The width in blocks of a biome at the vanilla biome noise scale. */
    private static final double VANILLA_BIOME_BLOCKS = 512.0;

    /**
     * The noise settings with biomes about biomeSizeBlocks wide (the biome noise scaled down, as
     * for tiny biomes) and the terrain height scaled by the hilliness (50 = unchanged, 0 = flat,
     * 100 = twice as high).
     */
    public static Holder<NoiseGeneratorSettings> scaleBiomeNoiseLikeTinyBiomesForOnline(
            Holder<NoiseGeneratorSettings> settings, int biomeSizeBlocks, int terrainHillinessPercent) {
        if (settings == null) return null;
        NoiseGeneratorSettings base = settings.value();
        double biomeScale = BingoGameData.clampWorldBiomeSize(biomeSizeBlocks) / VANILLA_BIOME_BLOCKS;
        double terrainScale = BingoGameData.clampWorldTerrainHilliness(terrainHillinessPercent) / 50.0;
        return Holder.direct(new NoiseGeneratorSettings(
                base.biomeNoiseScale() * biomeScale, base.terrainScale() * terrainScale));
    }

    // ---- Settings seed ----

    /**
     * Packs the world seed and the world settings of data into one text ("JBW1-" and Base64),
     * which decodeSettingsSeed reads back.
     */
    public static String encodeSettingsSeed(long worldSeed, BingoGameData data) {
        String fields = String.join(";",
                Long.toString(worldSeed),
                Boolean.toString(data.worldUseNewSeedEachGame),
                Integer.toString(data.worldTypeMode),
                Boolean.toString(data.worldSmallBiomes),
                Integer.toString(data.worldCustomBiomeSizeBlocks),
                Integer.toString(data.worldTerrainHillinessPercent),
                Integer.toString(data.worldStructureFrequencyPercent),
                Boolean.toString(data.worldSurfaceCaveBiomes),
                data.worldSingleBiomeId == null ? "" : data.worldSingleBiomeId,
                Boolean.toString(data.adventureMode),
                Integer.toString(data.prelitPortalsMode),
                Integer.toString(data.worldSeparateDimensionsMode),
                Boolean.toString(data.worldSeparateDimensionsSameSeed),
                Boolean.toString(data.worldRngEnabled));
        return SETTINGS_SEED_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
    }

    /** The settings packed by encodeSettingsSeed, or null when the text is not such a seed. */
    public static ParsedSettingsSeed decodeSettingsSeed(String text) {
        if (text == null || !text.trim().startsWith(SETTINGS_SEED_PREFIX)) return null;
        try {
            String fields = new String(Base64.getUrlDecoder().decode(text.trim().substring(SETTINGS_SEED_PREFIX.length())), StandardCharsets.UTF_8);
            String[] f = fields.split(";", -1);
            if (f.length != 14) return null;
            return new ParsedSettingsSeed(Long.parseLong(f[0]), Boolean.parseBoolean(f[1]), Integer.parseInt(f[2]),
                    Boolean.parseBoolean(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]),
                    Boolean.parseBoolean(f[7]), f[8], Boolean.parseBoolean(f[9]), Integer.parseInt(f[10]),
                    Integer.parseInt(f[11]), Boolean.parseBoolean(f[12]), Boolean.parseBoolean(f[13]));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    public record ParsedSettingsSeed(long seed, boolean newSeedEachGame, int worldTypeMode, boolean smallBiomes,
            int biomeSizeBlocks, int terrainHillinessPercent, int structureFrequencyPercent, boolean surfaceCaveBiomes,
            String singleBiomeId, boolean adventureMode, int prelitPortalsMode, int separateDimensionsMode,
            boolean separateDimensionsSameSeed, boolean rngEnabled) {}
}
