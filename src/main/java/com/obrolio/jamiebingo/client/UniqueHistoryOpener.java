/*
 * Builds a history screen from the received entry and player lists and makes it the current screen
 * through the client utility.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.client.screen.UniqueHistoryScreen;
import com.obrolio.jamiebingo.network.packet.PacketUniqueHistory;

import java.util.List;

/** Client-side opener for {@link UniqueHistoryScreen}. */
public final class UniqueHistoryOpener {

    /**
     * Only static members, so instances are never needed.
     */
    private UniqueHistoryOpener() {}

    public static void open(List<PacketUniqueHistory.HistoryEntry> entries,
                            List<PacketUniqueHistory.PlayerEntry> players) {
        ClientMinecraftUtil.setScreen(ClientMinecraftUtil.getMinecraft(), new UniqueHistoryScreen(entries, players));
    }
}
