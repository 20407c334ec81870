package com.obrolio.jamiebingo.util;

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
}
