/*
 * Saves and loads the client's world-settings choices as a text file in the Forge config
 * directory. save writes one value per line in a fixed order and Base64-encodes the free-text
 * fields, so newlines inside them can't break the layout. load reads the lines back by position.
 * Files of 10 to 14 lines still load, with the later fields taking defaults. A missing file, a
 * short file or any parse failure yields defaultSnapshot. Every snapshot goes through the record's
 * compact constructor, so loaded and default values follow the same rules.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.data.BingoGameData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ClientWorldSettingsStore {
    private static final Path CONFIG_PATH =
            FMLPaths.CONFIGDIR.get().resolve("jamiebingo_world_settings_snapshot_v1.txt");

    private ClientWorldSettingsStore() {
    }

    public static void save(WorldSettingsSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        // The compact constructor turns null strings into empty ones, so these getBytes calls
        // always have a value.
        String encodedSeed = Base64.getEncoder()
                .encodeToString(snapshot.setSeedText().getBytes(StandardCharsets.UTF_8));
        String encodedBiome = Base64.getEncoder()
                .encodeToString(snapshot.singleBiomeId().getBytes(StandardCharsets.UTF_8));
        String encodedImportedName = Base64.getEncoder()
                .encodeToString(snapshot.importedWorldName().getBytes(StandardCharsets.UTF_8));

        // The line order is the file format: load reads by index, so a new field must go at the
        // end and be read in load behind a length check.
        String payload = String.join("\n",
                Boolean.toString(snapshot.newSeedEachGame()),
                Integer.toString(snapshot.worldTypeMode()),
                Integer.toString(snapshot.worldCustomBiomeSizeBlocks()),
                Integer.toString(snapshot.worldTerrainHillinessPercent()),
                Integer.toString(snapshot.worldStructureFrequencyPercent()),
                encodedBiome,
                Boolean.toString(snapshot.surfaceCaveBiomes()),
                encodedSeed,
                Boolean.toString(snapshot.adventureMode()),
                Integer.toString(snapshot.prelitPortalsMode()),
                Integer.toString(snapshot.separateDimensionsMode()),
                Boolean.toString(snapshot.separateDimensionsSameSeed()),
                Boolean.toString(snapshot.rngEnabled()),
                Boolean.toString(snapshot.importedWorld()),
                encodedImportedName);

        // A write failure is ignored, and the settings are simply not kept.
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, payload, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    public static WorldSettingsSnapshot load() {
        if (!Files.exists(CONFIG_PATH)) {
            return defaultSnapshot();
        }

        try {
            // The \R pattern splits on any line break, and -1 keeps trailing empty strings, so an
            // empty last field such as a blank imported name still counts as a line.
            String[] lines = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8).split("\\R", -1);
            // The first ten fields have no default, so fewer lines mean the whole file falls back.
            if (lines.length < 10) {
                return defaultSnapshot();
            }

            // Optional trailing fields default to mode 0, true, true, false and an empty name when
            // their line is absent.
            return new WorldSettingsSnapshot(
                    Boolean.parseBoolean(lines[0].trim()),
                    Integer.parseInt(lines[1].trim()),
                    Integer.parseInt(lines[2].trim()),
                    Integer.parseInt(lines[3].trim()),
                    Integer.parseInt(lines[4].trim()),
                    decode(lines[5], "minecraft:plains"),
                    Boolean.parseBoolean(lines[6].trim()),
                    decode(lines[7], ""),
                    Boolean.parseBoolean(lines[8].trim()),
                    Integer.parseInt(lines[9].trim()),
                    lines.length >= 11 ? Integer.parseInt(lines[10].trim()) : 0,
                    lines.length >= 12 ? Boolean.parseBoolean(lines[11].trim()) : true,
                    lines.length >= 13 ? Boolean.parseBoolean(lines[12].trim()) : true,
                    lines.length >= 14 && Boolean.parseBoolean(lines[13].trim()),
                    lines.length >= 15 ? decode(lines[14], "") : "");
        } catch (Throwable ignored) {
            // A bad number throws here, and the whole snapshot falls back to defaults rather than
            // keeping the fields that did parse.
            return defaultSnapshot();
        }
    }

    /**
     * Bad Base64 returns the fallback; a biome that decodes to blank still becomes plains through
     * the compact constructor.
     */
    private static String decode(String encoded, String fallback) {
        try {
            return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    public static WorldSettingsSnapshot defaultSnapshot() {
        return new WorldSettingsSnapshot(
                true,
                0,
                96,
                50,
                100,
                "minecraft:plains",
                false,
                "",
                false,
                0,
                0,
                true,
                true,
                false,
                "");
    }

    public record WorldSettingsSnapshot(
            boolean newSeedEachGame,
            int worldTypeMode,
            int worldCustomBiomeSizeBlocks,
            int worldTerrainHillinessPercent,
            int worldStructureFrequencyPercent,
            String singleBiomeId,
            boolean surfaceCaveBiomes,
            String setSeedText,
            boolean adventureMode,
            int prelitPortalsMode,
            int separateDimensionsMode,
            boolean separateDimensionsSameSeed,
            boolean rngEnabled,
            boolean importedWorld,
            String importedWorldName) {
        /**
         * Serves callers without the imported-world fields: importedWorld becomes false and the
         * name empty.
         */
        public WorldSettingsSnapshot(
                boolean newSeedEachGame,
                int worldTypeMode,
                int worldCustomBiomeSizeBlocks,
                int worldTerrainHillinessPercent,
                int worldStructureFrequencyPercent,
                String singleBiomeId,
                boolean surfaceCaveBiomes,
                String setSeedText,
                boolean adventureMode,
                int prelitPortalsMode,
                int separateDimensionsMode,
                boolean separateDimensionsSameSeed,
                boolean rngEnabled) {
            this(
                    newSeedEachGame,
                    worldTypeMode,
                    worldCustomBiomeSizeBlocks,
                    worldTerrainHillinessPercent,
                    worldStructureFrequencyPercent,
                    singleBiomeId,
                    surfaceCaveBiomes,
                    setSeedText,
                    adventureMode,
                    prelitPortalsMode,
                    separateDimensionsMode,
                    separateDimensionsSameSeed,
                    rngEnabled,
                    false,
                    "");
        }

        /**
         * A null or blank biome becomes plains, and null texts become empty.
         * separateDimensionsMode is forced to 0 unless newSeedEachGame is set; otherwise
         * BingoGameData.clampSeparateDimensionsMode clamps it.
         */
        public WorldSettingsSnapshot {
            singleBiomeId = singleBiomeId == null || singleBiomeId.isBlank()
                    ? "minecraft:plains"
                    : singleBiomeId;
            setSeedText = setSeedText == null ? "" : setSeedText;
            importedWorldName = importedWorldName == null ? "" : importedWorldName;
            separateDimensionsMode = newSeedEachGame
                    ? BingoGameData.clampSeparateDimensionsMode(separateDimensionsMode)
                    : 0;
        }
    }
}
