package com.obrolio.jamiebingo.util;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;

public final class ServerPlayerTeleportUtil {
    private ServerPlayerTeleportUtil() {}

    /** Moves the player into the level at the position and rotation; true when it was moved. */
    public static boolean teleport(ServerPlayer player, ServerLevel level, double x, double y, double z,
            Set<Relative> relatives, float yaw, float pitch, boolean setCamera) {
        if (player == null || level == null) return false;
        return player.teleportTo(level, x, y, z, relatives, yaw, pitch, setCamera);
    }
}
