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
}
