package com.obrolio.jamiebingo.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerUtil {
    private ServerPlayerUtil() {}

    /** The player's server; the same as EntityServerUtil.getServer. */
    public static MinecraftServer getServer(ServerPlayer player) {
        return EntityServerUtil.getServer(player);
    }

    /** The level the player is in, or null. */
    public static ServerLevel getLevel(ServerPlayer player) {
        return player == null ? null : player.level();
    }
}
