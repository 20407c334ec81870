package com.obrolio.jamiebingo.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class EntityServerUtil {
    private EntityServerUtil() {}

    /** The player's server, or null when the player (or its level) is null. */
    public static MinecraftServer getServer(ServerPlayer player) {
        if (player == null || player.level() == null) return null;
        return player.level().getServer();
    }

    /** Whether the player owns this singleplayer game or is an operator: who may change what the server keeps. */
    public static boolean isOwnerOrOperator(ServerPlayer player) {
        MinecraftServer server = getServer(player);
        return server != null && (server.isSingleplayerOwner(player.nameAndId()) || server.getPlayerList().isOp(player.nameAndId()));
    }
}
