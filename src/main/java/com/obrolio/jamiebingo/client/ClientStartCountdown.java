package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.data.BingoGameData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

/**
 * The game start as this client sees it: the start countdown, and the move into a regenerated
 * world before play. Both are read from the integrated server's game data, as in singleplayer or
 * on the hosting client; without one, neither is running.
 */
public final class ClientStartCountdown {
    /** When the level-loading screen was first seen during the pending transfer; 0 = not yet. */
    private static long loadingScreenSeenAt;

    private ClientStartCountdown() {
    }

    private static BingoGameData data() {
        Minecraft mc = ClientMinecraftUtil.getMinecraft();
        IntegratedServer server = mc == null ? null : mc.getSingleplayerServer();
        return server == null ? null : BingoGameData.get(server);
    }

    /** True while the start countdown runs. */
    public static boolean isActive() {
        BingoGameData data = data();
        return data != null && data.active && data.startCountdownActive;
    }

    /** True while the world is being regenerated, or the start waits for that regeneration. */
    public static boolean isWorldTransferPending() {
        BingoGameData data = data();
        boolean pending = data != null && (data.worldRegenQueued || data.worldRegenInProgress || data.pendingStartAfterWorldRegen);
        if (!pending) loadingScreenSeenAt = 0L;
        return pending;
    }

    public static void markLoadingScreenSeen() {
        if (loadingScreenSeenAt == 0L) loadingScreenSeenAt = System.nanoTime();
    }

    /** Seconds since the loading screen was first seen during this transfer; 0 before that. */
    static double secondsOnLoadingScreen() {
        return loadingScreenSeenAt == 0L ? 0.0 : (System.nanoTime() - loadingScreenSeenAt) / 1_000_000_000.0;
    }

    /** What the regeneration is doing now, in words, or "" when it has not said. */
    static String stage() {
        BingoGameData data = data();
        return data == null || data.worldRegenStage == null || data.worldRegenStage.isBlank() ? ""
                : OnlineGenerationLockManager.stageLine(data.worldRegenStage);
    }
}
