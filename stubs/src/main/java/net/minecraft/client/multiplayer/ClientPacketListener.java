// Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener, not the real one:
// the client's connection in singleplayer. Its tab list is the integrated server's player list; a chat line
// it sends is shown by the server to every player.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientChatEvent;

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

    /** Sends a line typed in chat, unless a ClientChatEvent listener cancels it: every player sees "<name> line". */
    public void sendChat(String message) {
        if (ClientChatEvent.BUS.post(new ClientChatEvent(message))) return;
        IntegratedServer server = minecraft.getSingleplayerServer();
        Component line = Component.literal("<" + minecraft.player.getGameProfile().getName() + "> " + message);
        server.execute(() -> server.getPlayerList().getPlayers().forEach(player -> player.sendSystemMessage(line)));
    }
}
