package com.obrolio.jamiebingo.addons.effects;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Random teleport: finds safe surface spots to send players to. */
public final class EffectRTP {
    private EffectRTP() {}

    /**
     * Tries up to attempts random columns within radius blocks of origin and returns the first
     * safe surface spot: the block above the highest solid block of the column, with room for a
     * player. Returns null when no attempt finds one.
     */
    public static BlockPos findSafeLoadedSurface(ServerLevel level, BlockPos origin, Random rng, int radius, int attempts) {
        if (level == null || origin == null || rng == null) return null;
        int range = Math.max(0, radius);
        for (int i = 0; i < attempts; i++) {
            int x = origin.getX() + (range == 0 ? 0 : rng.nextInt(range * 2 + 1) - range);
            int z = origin.getZ() + (range == 0 ? 0 : rng.nextInt(range * 2 + 1) - range);
            BlockPos surface = surfaceAt(level, x, z);
            if (surface != null) return surface;
        }
        return null;
    }

    private static BlockPos surfaceAt(ServerLevel level, int x, int z) {
        for (int y = level.getMaxY() - 2; y > level.getMinY(); y--) {
            BlockState ground = level.getBlockState(new BlockPos(x, y - 1, z));
            if (ground.isAir()) continue;
            if (!isSafeGround(ground)) return null;
            BlockPos feet = new BlockPos(x, y, z);
            if (level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir()) return feet;
            return null;
        }
        return null;
    }

    private static boolean isSafeGround(BlockState ground) {
        return !ground.is(Blocks.BEDROCK) && !ground.is(Blocks.NETHER_PORTAL) && !ground.is(Blocks.END_PORTAL);
    }
}
