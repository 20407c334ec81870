// Stand-in for the host record net.minecraft.world.level.levelgen.WorldGenSettings, not the real one: the
// world's generation options.
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {
}
