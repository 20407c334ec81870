package com.obrolio.jamiebingo.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerUtil {
    private ServerPlayerUtil() {}

    /** The level the player is in, or null. */
    public static ServerLevel getLevel(ServerPlayer player) {
        return player == null ? null : player.level();
    }
}
