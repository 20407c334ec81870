// Stand-in for the host class net.minecraft.world.level.biome.BiomeSource, not the real one: where a
// generator's biomes come from (the stand-in generates nothing).
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
}
