// Stand-in for the host class net.minecraft.world.level.ChunkPos, not the real one.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    /** x in the low 32 bits, z in the high 32 bits. */
    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }
}
