package com.obrolio.jamiebingo.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public final class LevelRespawnUtil {
    private LevelRespawnUtil() {}

    /** Sets the level's world spawn (the respawn point of players without their own). */
    public static void setRespawnData(ServerLevel level, ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        level.setRespawnData(new LevelData.RespawnData(pos, yaw, pitch));
    }
}
