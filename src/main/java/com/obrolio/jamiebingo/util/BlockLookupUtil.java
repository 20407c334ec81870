package com.obrolio.jamiebingo.util;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockLookupUtil {
    private BlockLookupUtil() {}

    /** The registered block of the id ("namespace:path"); air when unknown. */
    public static Block block(String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(IdUtil.id(id));
        return block == null ? Blocks.AIR : block;
    }
}
