package com.obrolio.jamiebingo.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Where the online matchmaking service lives: config/jamiebingo_online_play.json in the Forge
 * config folder, for example {"baseUrl": "http://127.0.0.1:8765", "apiKey": "", "timeoutSeconds": 5}.
 * Absent keys, an absent file or an unreadable file give the defaults; the file is never written.
 * An explicitly blank baseUrl turns online play off. It is read on the server thread too (the
 * elimination reporter), so it touches no client-only class.
 */
public final class OnlinePlayConfig {
    public static final String FILE_NAME = "jamiebingo_online_play.json";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765";
    public static final int DEFAULT_TIMEOUT_SECONDS = 5;
    private static final int MAX_TIMEOUT_SECONDS = 120;
    private static final Gson GSON = new Gson();

    /** The last parse, kept while the file's path, modification time (full precision) and size stay the same. */
    private static volatile Cached cached;

    private OnlinePlayConfig() {
    }

    /**
     * Called before every request, so it only stats the file unless it changed. Each call returns
     * a fresh copy, so a caller cannot change what the next caller sees.
     */
    public static ConfigData load() {
        Path path = configPath();
        FileTime modified = null;
        long size = -1L;
        if (path != null) {
            try {
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                modified = attributes.lastModifiedTime();
                size = attributes.size();
            } catch (Exception ignored) {
                // No file (or no access): the defaults apply.
            }
        }
        Cached current = cached;
        if (current == null || !Objects.equals(current.modified, modified) || current.size != size || !Objects.equals(current.path, path)) {
            current = new Cached(path, modified, size, modified == null ? new ConfigData() : read(path));
            cached = current;
        }
        return current.data.copy();
    }

    private static Path configPath() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static ConfigData read(Path path) {
        ConfigData data = new ConfigData();
        try {
            JsonElement root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return data;
            }
            JsonObject object = root.getAsJsonObject();
            ConfigData parsed = GSON.fromJson(object, ConfigData.class);
            if (parsed == null) {
                return data;
            }
            if (object.has("baseUrl")) {
                data.baseUrl = parsed.baseUrl == null ? "" : parsed.baseUrl.trim();
            }
            if (parsed.apiKey != null) {
                data.apiKey = parsed.apiKey.trim();
            }
            if (object.has("timeoutSeconds") && parsed.timeoutSeconds >= 1) {
                data.timeoutSeconds = Math.min(MAX_TIMEOUT_SECONDS, parsed.timeoutSeconds);
            }
        } catch (Exception ignored) {
            // A malformed file gives the defaults rather than breaking online play.
            return new ConfigData();
        }
        return data;
    }

    public static class ConfigData {
        /** Service root, without a trailing endpoint path; blank means not configured. */
        public String baseUrl = DEFAULT_BASE_URL;
        /** Sent as X-API-Key when non-blank; never null. */
        public String apiKey = "";
        /** Connect and request timeout; at least 1. */
        public int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

        public boolean hasBaseUrl() {
            return baseUrl != null && !baseUrl.isBlank();
        }

        ConfigData copy() {
            ConfigData copy = new ConfigData();
            copy.baseUrl = baseUrl == null ? "" : baseUrl;
            copy.apiKey = apiKey == null ? "" : apiKey;
            copy.timeoutSeconds = Math.max(1, timeoutSeconds);
            return copy;
        }
    }

    private record Cached(Path path, FileTime modified, long size, ConfigData data) {
    }
}
