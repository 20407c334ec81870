package com.obrolio.jamiebingo.util;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public final class ServerPlayerListUtil {
    private ServerPlayerListUtil() {}

    /** The online players; an empty list when there is no server or player list. */
    public static List<ServerPlayer> getPlayers(MinecraftServer server) {
        if (server == null) return List.of();
        PlayerList list = server.getPlayerList();
        if (list == null) return List.of();
        return list.getPlayers();
    }

    /** The online player with this id, or null. */
    public static ServerPlayer getPlayer(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) return null;
        PlayerList list = server.getPlayerList();
        return list == null ? null : list.getPlayer(playerId);
    }
}
