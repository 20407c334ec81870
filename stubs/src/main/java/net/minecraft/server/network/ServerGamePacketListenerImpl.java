// Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl, not the real
// one: a player's connection; vanilla packets sent to it land in the player's received packets.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        player.receivedPackets().add(packet);
    }
}
