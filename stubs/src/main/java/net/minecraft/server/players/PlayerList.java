// Stand-in for the host class net.minecraft.server.players.PlayerList, not the real one: the logged-in players.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.Set<NameAndId> ops = new java.util.HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removeEntity(player);
    }

    public void broadcastAll(net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer player : getPlayers()) player.connection.send(packet);
    }

    /** Sends the packet to the players in the dimension. */
    public void broadcastAll(net.minecraft.network.protocol.Packet<?> packet, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        for (ServerPlayer player : getPlayers()) {
            if (player.level().dimension() == dimension) player.connection.send(packet);
        }
    }

    /**
     * The player's hand presses "Respawn" after dying: the stand-in keeps the same player object,
     * gives it full health, moves it to its respawn position and posts the respawn event.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, net.minecraft.world.entity.Entity.RemovalReason reason) {
        net.minecraft.world.level.portal.TeleportTransition target = player.findRespawnPositionAndUseSpawnBlock(true, null);
        player.setHealth(player.getMaxHealth());
        player.teleportTo(target.newLevel(), target.position().x, target.position().y, target.position().z,
                java.util.Set.of(), target.yRot(), target.xRot(), false);
        net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent.BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    /** An operator's hand runs /op: the player is an operator from then on. */
    public void op(NameAndId nameAndId) {
        ops.add(nameAndId);
    }

    public boolean isOp(NameAndId nameAndId) {
        return ops.contains(nameAndId);
    }

    public MinecraftServer getServer() {
        return server;
    }
}
