// Stand-in for the host class net.minecraft.world.level.dimension.LevelStem, not the real one: a
// dimension of a world to create, known by its generator.
package net.minecraft.world.level.dimension;

import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(ChunkGenerator generator) {
}
