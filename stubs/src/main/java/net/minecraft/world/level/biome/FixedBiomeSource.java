// Stand-in for the host class net.minecraft.world.level.biome.FixedBiomeSource, not the real one: one
// biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public Holder<Biome> biome() {
        return biome;
    }
}
