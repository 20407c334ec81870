/*
 * Reads the world spawn from the level's respawn data, the values LevelRespawnUtil.setRespawnData
 * stores.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class LevelSpawnUtil {
    private LevelSpawnUtil() {}

    /** The level's spawn position. */
    public static BlockPos getSpawnPos(ServerLevel level) {
        return level.getRespawnData().pos();
    }

    /** The level's spawn yaw. */
    public static float getSpawnYaw(ServerLevel level) {
        // The yaw stored with the spawn position; a null level throws.
        return level.getRespawnData().yaw();
    }
}
