// Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener, not the real one:
// the client's connection in singleplayer. Its tab list is the integrated server's player list.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> infos = new HashMap<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The tab-list entry of a player on the server, or null when that player is not online. */
    public PlayerInfo getPlayerInfo(UUID id) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        ServerPlayer player = server == null || id == null ? null : server.getPlayerList().getPlayer(id);
        if (player == null) {
            infos.remove(id);
            return null;
        }
        return infos.computeIfAbsent(id, key -> new PlayerInfo(player.getGameProfile()));
    }
}
