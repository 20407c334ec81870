// Stand-in for the host class net.minecraft.world.level.levelgen.feature.EndPlatformFeature, not the real one:
// the 5x5 obsidian platform with room above it where players arrive in the End.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class EndPlatformFeature {
    private EndPlatformFeature() {}

    /** Obsidian at the position's height and three blocks of air above it (dropBlocks: the stand-in drops nothing). */
    public static void createEndPlatform(ServerLevel level, BlockPos pos, boolean dropBlocks) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy < 3; dy++) {
                    BlockPos at = pos.offset(dx, dy, dz);
                    level.setBlock(at, (dy == -1 ? Blocks.OBSIDIAN : Blocks.AIR).defaultBlockState(), 3);
                }
            }
        }
    }
}
