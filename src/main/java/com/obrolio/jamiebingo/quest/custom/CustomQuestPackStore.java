/*
 * Persists custom quest packs as JSON in a "jamiebingo/questpacks" folder under the game's config
 * directory. The active pack list lives in one file that load reads and save replaces; both are
 * synchronized on the class, so a read and a write do not interleave. Import and export handle
 * single packs in files the user chooses, and toJson and fromJson convert lists to and from
 * strings without touching disk.
 */
package com.obrolio.jamiebingo.quest.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

public final class CustomQuestPackStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<CustomQuestPack>>() {}.getType();
    private static final Path DIRECTORY = FMLPaths.CONFIGDIR.get().resolve("jamiebingo").resolve("questpacks");
    private static final Path ACTIVE_FILE = DIRECTORY.resolve("active_questpacks.json");

    private CustomQuestPackStore() {}

    public static Path directory() { return DIRECTORY; }
    public static void ensureDirectory() throws IOException { Files.createDirectories(DIRECTORY); }

    /**
     * A missing file gives an empty list, and any read or parse error is printed to standard error
     * and also gives an empty list. The result is a fresh mutable list that callers may edit.
     */
    public static synchronized List<CustomQuestPack> load() {
        try {
            if (!Files.exists(ACTIVE_FILE)) return new ArrayList<>();
            List<CustomQuestPack> packs = GSON.fromJson(Files.readString(ACTIVE_FILE, StandardCharsets.UTF_8), LIST_TYPE);
            return packs == null ? new ArrayList<>() : new ArrayList<>(packs);
        } catch (Throwable error) {
            System.err.println("[JamieBingo] Could not read custom quest packs: " + error.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Null is saved as an empty JSON array. An IOException becomes an unchecked
     * IllegalStateException that carries the cause.
     */
    public static synchronized void save(List<CustomQuestPack> packs) {
        try {
            Files.createDirectories(DIRECTORY);
            Files.writeString(ACTIVE_FILE, GSON.toJson(packs == null ? List.of() : packs, LIST_TYPE), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException("Could not save custom quest packs", error);
        }
    }

    /**
     * Gson returns null for empty input, which is reported as an IOException. Malformed JSON makes
     * Gson throw its own unchecked exception, which is not caught here.
     */
    public static CustomQuestPack importPack(Path path) throws IOException {
        CustomQuestPack pack = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), CustomQuestPack.class);
        if (pack == null) throw new IOException("The selected file is not a quest pack.");
        return pack;
    }

    /**
     * With no path chosen, the file goes into the packs folder under a name built from the pack
     * name. A chosen name not ending in ".json" (checked case-insensitively) gets the pack suffix
     * appended, so "pack.txt" becomes "pack.txt.jamiebingo-questpack.json". Returns the path
     * actually written.
     */
    public static Path exportPack(CustomQuestPack pack, Path selectedPath) throws IOException {
        Path out = selectedPath;
        if (out == null) {
            Files.createDirectories(DIRECTORY);
            out = DIRECTORY.resolve(safeName(pack.name()) + ".jamiebingo-questpack.json");
        }
        if (!out.getFileName().toString().toLowerCase().endsWith(".json")) {
            out = out.resolveSibling(out.getFileName() + ".jamiebingo-questpack.json");
        }
        if (out.getParent() != null) Files.createDirectories(out.getParent());
        Files.writeString(out, GSON.toJson(pack), StandardCharsets.UTF_8);
        return out;
    }

    public static String toJson(List<CustomQuestPack> packs) { return GSON.toJson(packs, LIST_TYPE); }
    /**
     * Unlike load, this returns an unmodifiable copy, and List.copyOf throws NullPointerException
     * if the parsed list holds a null entry.
     */
    public static List<CustomQuestPack> fromJson(String json) { List<CustomQuestPack> p = GSON.fromJson(json, LIST_TYPE); return p == null ? List.of() : List.copyOf(p); }

    /**
     * Each run of characters other than letters, digits, dot, underscore and hyphen becomes one
     * underscore: "My Pack!" becomes "My_Pack_".
     */
    private static String safeName(String name) {
        String out = name == null ? "questpack" : name.replaceAll("[^a-zA-Z0-9._-]+", "_");
        return out.isBlank() ? "questpack" : out;
    }
}
