// Stand-in for the host class net.minecraft.world.level.biome.Biome, not the real one: a biome, known by
// its key.
package net.minecraft.world.level.biome;

public class Biome {
}
