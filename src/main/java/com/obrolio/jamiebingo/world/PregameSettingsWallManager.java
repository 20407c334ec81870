package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.menu.ControllerSettingsSnapshot;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * The settings shown on the lobby's pregame settings wall, shared by every player of a server.
 * Whoever changes the game's settings outside the wall calls refreshFromData to bring the wall
 * up to date.
 */
public final class PregameSettingsWallManager {
    /** Keyed weakly by server; every access synchronizes on the map. */
    private static final Map<MinecraftServer, ControllerSettingsSnapshot> SNAPSHOT_BY_SERVER = new WeakHashMap<>();

    private PregameSettingsWallManager() {
    }

    /** The wall's settings; the first call reads them from the game data. Null without a server. */
    public static ControllerSettingsSnapshot currentSharedSnapshot(MinecraftServer server) {
        if (server == null) return null;
        synchronized (SNAPSHOT_BY_SERVER) {
            ControllerSettingsSnapshot snapshot = SNAPSHOT_BY_SERVER.get(server);
            if (snapshot != null) return snapshot;
        }
        return refreshFromData(server);
    }

    /** Reloads the wall's settings from the game data and returns them. */
    public static ControllerSettingsSnapshot refreshFromData(MinecraftServer server) {
        if (server == null) return null;
        BingoGameData d = BingoGameData.get(server);
        ControllerSettingsSnapshot snapshot = new ControllerSettingsSnapshot(
                d.winCondition,
                d.hostileMobsEnabled, d.randomHostileMobsIntent,
                d.hungerEnabled, d.randomHungerIntent,
                d.rtpEnabled, d.randomRtpIntent,
                d.pvpEnabled, d.randomPvpIntent,
                d.hardcoreEnabled, d.randomHardcoreIntent,
                d.randomEffectsIntervalSeconds,
                d.daylightMode,
                d.starterKitMode);
        synchronized (SNAPSHOT_BY_SERVER) {
            SNAPSHOT_BY_SERVER.put(server, snapshot);
        }
        return snapshot;
    }
}
