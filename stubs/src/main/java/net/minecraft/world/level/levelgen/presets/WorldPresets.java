// Stand-in for the host class net.minecraft.world.level.levelgen.presets.WorldPresets, not the real one:
// the normal world preset, built from the registries it is given.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {}

    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        return new WorldDimensions(getNormalOverworld(registries));
    }

    /** The normal overworld: overworld noise (the stand-in's biome source is its plains). */
    public static LevelStem getNormalOverworld(HolderLookup.Provider registries) {
        return new LevelStem(new NoiseBasedChunkGenerator(
                new FixedBiomeSource(registries.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS)),
                registries.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD)));
    }
}
