package com.obrolio.jamiebingo.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelSetBlockUtil {
    private LevelSetBlockUtil() {}

    /** Sets the block with the given update flags; true when the block changed. */
    public static boolean setBlock(Level level, BlockPos pos, BlockState state, int flags) {
        return level.setBlock(pos, state, flags);
    }
}
