/*
 * Builds the ban manager's state and pushes it to players. sendState merges the computed default
 * bans with the game's player blacklist, sends one state packet, then sends a second packet with
 * the shared wall view. The wall view is kept per server in a weak map that every access locks.
 * setWallViewState sanitizes each write, and wallViewState falls back to DEFAULT when nothing is
 * stored. broadcastState resends the full state to each online player, while
 * broadcastWallViewState sends only the view, and skips the sender.
 */
package com.obrolio.jamiebingo.ban;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.menu.ControllerSettingsSnapshot;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketBanManagerState;
import com.obrolio.jamiebingo.network.packet.PacketBanWallViewState;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.ServerPlayerListUtil;
import com.obrolio.jamiebingo.world.PregameSettingsWallManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class BanManagerNetworking {
    /**
     * Weak keys let an entry disappear once its server object is no longer referenced. WeakHashMap
     * is not thread-safe, so every read and write synchronizes on the map itself.
     */
    private static final Map<MinecraftServer, WallViewState> WALL_VIEW_BY_SERVER = new WeakHashMap<>();

    /**
     * One shared view of the ban wall per server: search text, two cycling indices, rarity and
     * category filters, and page.
     */
    public record WallViewState(String search, int focusIndex, int statusIndex, String rarity,
                                String category, int page, boolean rarityChangesView) {
        public static final WallViewState DEFAULT = new WallViewState("", 0, 0, "all", "all", 0, false);

        /**
         * Clamps a possibly client-supplied view. A null search becomes empty, and a null or blank
         * rarity or category becomes "all". Strings are cut to 256 chars, both indices are wrapped
         * into 0..2 (floorMod turns -1 into 2 and 4 into 1), and a negative page becomes 0.
         */
        public WallViewState sanitized() {
            String safeSearch = search == null ? "" : search.substring(0, Math.min(256, search.length()));
            String safeRarity = rarity == null || rarity.isBlank() ? "all" : rarity.substring(0, Math.min(256, rarity.length()));
            String safeCategory = category == null || category.isBlank() ? "all" : category.substring(0, Math.min(256, category.length()));
            return new WallViewState(
                    safeSearch,
                    Math.floorMod(focusIndex, 3),
                    Math.floorMod(statusIndex, 3),
                    safeRarity,
                    safeCategory,
                    Math.max(0, page),
                    rarityChangesView
            );
        }
    }

    private BanManagerNetworking() {
    }

    public static void sendState(ServerPlayer player, boolean openScreen) {
        if (player == null) {
            return;
        }
        MinecraftServer server = EntityServerUtil.getServer(player);
        if (server == null) {
            return;
        }

        BingoGameData data = BingoGameData.get(server);
        // While a game is active the live settings decide the bans. Before that, the shared
        // pregame wall snapshot is previewed instead; null makes compute read the data's own
        // fields.
        ControllerSettingsSnapshot preview = data.isActive() ? null : PregameSettingsWallManager.currentSharedSnapshot(server);
        // Copied into a mutable map because compute returns an unmodifiable one. Computed ids keep
        // compute's order, and blacklist-only ids are appended at the end.
        Map<String, DefaultContentBanManager.BanInfo> bans = new LinkedHashMap<>(DefaultContentBanManager.compute(server, data, preview));
        Set<String> playerBlacklisted = new LinkedHashSet<>(data.getBlacklistedSlotIds());
        for (String id : playerBlacklisted) {
            DefaultContentBanManager.BanInfo existing = bans.get(id);
            if (existing == null) {
                // An id banned only by a blacklist gets its name and metadata from the quest or
                // item databases, starting with no reasons.
                existing = DefaultContentBanManager.describe(id, List.of());
            }
            // withReason skips a reason already present, so an id appears once, carrying both its
            // default reasons and the blacklist reason.
            bans.put(id, DefaultContentBanManager.withReason(existing, "Blacklisted by one or more players' active blacklist presets."));
        }

        DefaultContentBanManager.Population population = DefaultContentBanManager.population(server);
        NetworkHandler.sendToPlayer(player, new PacketBanManagerState(
                openScreen,
                new ArrayList<>(bans.values()),
                data.getDefaultBanUnbannedSlotIds(),
                playerBlacklisted,
                DefaultContentBanManager.rarityChanges(data),
                population.players(),
                population.teams(),
                population.smallestTeam()
        ));
        // Sent to the same player right after the state packet, so the ban list and the wall view
        // arrive together.
        NetworkHandler.sendToPlayer(player, new PacketBanWallViewState(wallViewState(server)));
    }

    public static void broadcastState(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Every online player gets the full state with openScreen false.
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            sendState(player, false);
        }
    }

    public static WallViewState wallViewState(MinecraftServer server) {
        if (server == null) {
            return WallViewState.DEFAULT;
        }
        synchronized (WALL_VIEW_BY_SERVER) {
            return WALL_VIEW_BY_SERVER.getOrDefault(server, WallViewState.DEFAULT);
        }
    }

    public static void setWallViewState(MinecraftServer server, WallViewState state) {
        if (server == null) {
            return;
        }
        synchronized (WALL_VIEW_BY_SERVER) {
            // A null state resets the server to DEFAULT; any other state is stored only after
            // sanitized().
            WALL_VIEW_BY_SERVER.put(server, state == null ? WallViewState.DEFAULT : state.sanitized());
        }
    }

    public static void broadcastWallViewState(MinecraftServer server, ServerPlayer sender) {
        if (server == null) {
            return;
        }
        // One packet instance is built and sent to every online player but the sender, whose wall
        // already shows it: an echo arriving after newer typing would undo that typing.
        PacketBanWallViewState packet = new PacketBanWallViewState(wallViewState(server));
        for (ServerPlayer player : ServerPlayerListUtil.getPlayers(server)) {
            if (player != sender) NetworkHandler.sendToPlayer(player, packet);
        }
    }
}
