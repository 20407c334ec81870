/*
 * Static accessors return a BlockPos's x, y and z block coordinates; a null position throws.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.core.BlockPos;

public final class BlockPosUtil {
    private BlockPosUtil() {}

    public static int getX(BlockPos pos) {
        return pos.getX();
    }

    public static int getY(BlockPos pos) {
        return pos.getY();
    }

    public static int getZ(BlockPos pos) {
        return pos.getZ();
    }
}
