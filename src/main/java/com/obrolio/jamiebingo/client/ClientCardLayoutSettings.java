package com.obrolio.jamiebingo.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The player's card layout: size and position of the fullscreen card and of the HUD overlay card,
 * with optional entries per card size. Kept in the config directory as JSON; read once, then
 * served from memory. Without the file every layout is the default (full size, placed by the
 * caller).
 */
public final class ClientCardLayoutSettings {
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("jamiebingo_card_layout.json");

    public static Layout fullscreen = new Layout();
    public static Layout overlay = new Layout();
    private static boolean loaded;

    private ClientCardLayoutSettings() {}

    /** Where and how big a card is drawn. scale is a size fraction (1 = the default size). */
    public static final class LayoutConfig {
        public float scale = 1.0F;
        public boolean customPosition;
        public int x;
        public int y;
    }

    /** One view's layout: the default, and the entries for particular card sizes. */
    public static final class Layout {
        public LayoutConfig defaults = new LayoutConfig();
        public Map<Integer, LayoutConfig> bySize = new LinkedHashMap<>();

        /** The layout for a card of this size (its largest dimension). */
        public LayoutConfig resolveLayout(int cardSize) {
            LayoutConfig config = bySize == null ? null : bySize.get(cardSize);
            if (config != null) return config;
            return defaults == null ? new LayoutConfig() : defaults;
        }
    }

    /** A card placed on screen: the top-left corner, the cell size, the gap between cells and the whole extent. */
    public static final class LayoutResult {
        public final int startX;
        public final int startY;
        public final int boxSize;
        public final int gap;
        public final int totalWidth;
        public final int totalHeight;

        public LayoutResult(int startX, int startY, int boxSize, int gap, int totalWidth, int totalHeight) {
            this.startX = startX;
            this.startY = startY;
            this.boxSize = boxSize;
            this.gap = gap;
            this.totalWidth = totalWidth;
            this.totalHeight = totalHeight;
        }
    }

    private record Stored(Layout fullscreen, Layout overlay) {}

    /** Reads the file the first time it is called. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        if (!Files.exists(CONFIG_PATH)) return;
        try {
            Stored stored = new Gson().fromJson(Files.readString(CONFIG_PATH, StandardCharsets.UTF_8), Stored.class);
            if (stored == null) return;
            if (stored.fullscreen() != null) fullscreen = stored.fullscreen();
            if (stored.overlay() != null) overlay = stored.overlay();
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file leaves the default layouts.
        }
    }
}
