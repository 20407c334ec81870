/*
 * Saves four online world preferences as a text file in the Forge config directory, one value per
 * line, and reads them back. A missing file, a file with fewer than four lines, or any read or
 * parse error gives the defaults. Both save and load pass values through sanitize, which turns
 * out-of-range integers into -1. Write errors are ignored.
 */
package com.obrolio.jamiebingo.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class OnlineWorldSettingsStore {
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("jamiebingo_online_world_preferences_v2.txt");

    private OnlineWorldSettingsStore() {
    }

    public record WorldPreferenceSnapshot(
            int worldTypeMode,
            String singleBiomeId,
            OnlineControllerSettingsStore.PreferenceMode surfaceCaveBiomes,
            int prelitPortalsMode
    ) {
        /**
         * Null or blank biome ids fall back to plains, and a null cave-biome mode falls back to
         * RAND.
         */
        public WorldPreferenceSnapshot {
            singleBiomeId = singleBiomeId == null || singleBiomeId.isBlank() ? "minecraft:plains" : singleBiomeId;
            surfaceCaveBiomes = surfaceCaveBiomes == null ? OnlineControllerSettingsStore.PreferenceMode.RAND : surfaceCaveBiomes;
        }
    }

    public static void save(WorldPreferenceSnapshot snapshot) {
        WorldPreferenceSnapshot normalized = sanitize(snapshot);
        String payload = String.join("\n",
                Integer.toString(normalized.worldTypeMode()),
                normalized.singleBiomeId(),
                normalized.surfaceCaveBiomes().name(),
                Integer.toString(normalized.prelitPortalsMode()));
        // Parent directories are created before writing, and any IOException is swallowed, so a
        // failed save leaves the previous file.
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, payload, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    public static WorldPreferenceSnapshot load() {
        if (!Files.exists(CONFIG_PATH)) {
            return defaultSnapshot();
        }
        try {
            // The content is split on any line break, keeping trailing empty lines; lines after
            // the fourth are ignored.
            String[] lines = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8).split("\\R", -1);
            if (lines.length < 4) {
                return defaultSnapshot();
            }
            return sanitize(new WorldPreferenceSnapshot(
                    parseInt(lines[0], -1),
                    lines[1],
                    OnlineControllerSettingsStore.PreferenceMode.parse(lines[2], OnlineControllerSettingsStore.PreferenceMode.RAND),
                    parseInt(lines[3], -1)));
        } catch (Throwable ignored) {
            return defaultSnapshot();
        }
    }

    public static WorldPreferenceSnapshot defaultSnapshot() {
        return new WorldPreferenceSnapshot(
                -1,
                "minecraft:plains",
                OnlineControllerSettingsStore.PreferenceMode.RAND,
                -1);
    }

    private static WorldPreferenceSnapshot sanitize(WorldPreferenceSnapshot snapshot) {
        WorldPreferenceSnapshot base = snapshot == null ? defaultSnapshot() : snapshot;
        int worldType = base.worldTypeMode();
        // Valid world types are -1 to 3, except 2, which is also reset to -1; for example 5
        // becomes -1.
        if (worldType < -1 || worldType > 3) {
            worldType = -1;
        }
        if (worldType == 2 || worldType == 4) {
            worldType = -1;
        }
        int prelit = base.prelitPortalsMode();
        // Prelit portal modes outside -1 to 3 become -1.
        if (prelit < -1 || prelit > 3) {
            prelit = -1;
        }
        return new WorldPreferenceSnapshot(
                worldType,
                base.singleBiomeId(),
                base.surfaceCaveBiomes(),
                prelit);
    }

    /**
     * Trims before parsing, and returns the fallback for null or non-numeric input.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
