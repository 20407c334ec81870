package com.obrolio.jamiebingo.util;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Null-safe tag access: a null tag gives the default, a null tag to write to is ignored. */
public final class NbtUtil {
    private NbtUtil() {}

    public static void putTag(CompoundTag tag, String key, Tag value) {
        if (tag != null && key != null && value != null) tag.put(key, value);
    }

    public static void putInt(CompoundTag tag, String key, int value) {
        if (tag != null && key != null) tag.putInt(key, value);
    }

    public static void putBoolean(CompoundTag tag, String key, boolean value) {
        if (tag != null && key != null) tag.putBoolean(key, value);
    }

    public static void putString(CompoundTag tag, String key, String value) {
        if (tag != null && key != null) tag.putString(key, value == null ? "" : value);
    }

    public static int getInt(CompoundTag tag, String key, int defaultValue) {
        if (tag == null || key == null) return defaultValue;
        return tag.getIntOr(key, defaultValue);
    }

    public static String getString(CompoundTag tag, String key, String defaultValue) {
        if (tag == null || key == null) return defaultValue;
        return tag.getStringOr(key, defaultValue);
    }

    public static boolean getBoolean(CompoundTag tag, String key, boolean defaultValue) {
        if (tag == null || key == null) return defaultValue;
        return tag.getBooleanOr(key, defaultValue);
    }

    /** The UUID stored as four ints under the key, or null when it is absent or not four ints long. */
    public static UUID getUuid(CompoundTag tag, String key) {
        int[] id = getIntArray(tag, key);
        return id == null || id.length != 4 ? null : UUIDUtil.uuidFromIntArray(id);
    }

    /** The int array under the key, or null when the tag or the entry is absent. */
    public static int[] getIntArray(CompoundTag tag, String key) {
        if (tag == null || key == null) return null;
        return tag.getIntArray(key).orElse(null);
    }
}
