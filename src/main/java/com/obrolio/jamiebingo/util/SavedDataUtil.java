package com.obrolio.jamiebingo.util;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class SavedDataUtil {
    private SavedDataUtil() {}

    public static void markDirty(SavedData data) {
        if (data != null) data.setDirty();
    }

    /** Loads or creates the data of this type; null when the storage cannot give it. */
    public static <T extends SavedData> T computeIfAbsent(SavedDataStorage storage, SavedDataType<T> type) {
        if (storage == null || type == null) return null;
        try {
            return storage.computeIfAbsent(type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Stores the value under this type; true on success. */
    public static <T extends SavedData> boolean set(SavedDataStorage storage, SavedDataType<T> type, T value) {
        if (storage == null || type == null || value == null) return false;
        try {
            storage.set(type, value);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The server's data of this type, kept with the overworld. When that storage cannot give it,
     * the server's entry in fallbacks (made on first use) is handed to the storage and returned.
     */
    public static <T extends SavedData> T getOrFallback(MinecraftServer server, SavedDataType<T> type, Map<MinecraftServer, T> fallbacks) {
        SavedDataStorage storage = LevelDataStorageUtil.getDataStorage(ServerLevelUtil.getOverworld(server));
        T data = computeIfAbsent(storage, type);
        if (data != null) return data;
        synchronized (fallbacks) {
            T fallback = fallbacks.computeIfAbsent(server, s -> type.constructor().get());
            set(storage, type, fallback);
            return fallback;
        }
    }
}
