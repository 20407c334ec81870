package com.obrolio.jamiebingo.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class LevelDataStorageUtil {
    private LevelDataStorageUtil() {}

    /** The level's saved-data storage, or null when there is no level. */
    public static SavedDataStorage getDataStorage(ServerLevel level) {
        return level == null ? null : level.getDataStorage();
    }
}
