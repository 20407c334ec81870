/*
 * Hands callers the game's shared NbtOps instance through one static accessor.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.nbt.NbtOps;

public final class NbtOpsUtil {
    private NbtOpsUtil() {}

    public static NbtOps instance() {
        return NbtOps.INSTANCE;
    }
}
