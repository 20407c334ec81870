package com.obrolio.jamiebingo.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The player's own active rarity preset: slot id to rarity, read from the config directory (one
 * "id=rarity" line each) once and then served from memory. The Rarity Changer no longer writes
 * it: its steps go to the server's overrides.
 */
public final class ClientRarityOverrideSettings {
    private static final Path CONFIG_PATH =
            FMLPaths.CONFIGDIR.get().resolve("jamiebingo_rarity_overrides_v1.txt");
    private static Map<String, String> overrides;

    private ClientRarityOverrideSettings() {
    }

    /** The active overrides (read-only). */
    public static synchronized Map<String, String> getPersistedActiveOverrides() {
        return Collections.unmodifiableMap(loaded());
    }

    private static Map<String, String> loaded() {
        if (overrides != null) return overrides;
        overrides = new LinkedHashMap<>();
        if (Files.exists(CONFIG_PATH)) {
            try {
                for (String line : Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (eq <= 0 || eq == line.length() - 1) continue;
                    overrides.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            } catch (IOException ignored) {
                // An unreadable file leaves the preset empty.
            }
        }
        return overrides;
    }
}
