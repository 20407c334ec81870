// Stand-in for the host class net.minecraft.world.level.levelgen.NoiseGeneratorSettings, not the real one:
// a plain holder of the two figures the mod reshapes, the horizontal scale of the biome noise (1 =
// vanilla-size biomes) and the vertical scale of the terrain (1 = vanilla hills).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record NoiseGeneratorSettings(double biomeNoiseScale, double terrainScale) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<NoiseGeneratorSettings> AMPLIFIED = ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace("amplified"));
}
