/*
 * Returns a block's default state, with each property at its default value; a null block throws.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateUtil {
    private BlockStateUtil() {}

    public static BlockState defaultState(Block block) {
        return block.defaultBlockState();
    }
}
