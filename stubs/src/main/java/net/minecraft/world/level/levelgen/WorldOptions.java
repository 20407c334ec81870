// Stand-in for the host class net.minecraft.world.level.levelgen.WorldOptions, not the real one: the world seed.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) {
        this.seed = seed;
    }

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this(seed);
    }

    public long seed() {
        return seed;
    }
}
