// Stand-in for the host class net.minecraft.world.level.border.WorldBorder, not the real one: a square border
// around a centre (vanilla's default size); it does not move or shrink.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    /** The block nearest the point that lies inside the border. */
    public BlockPos clampToBounds(double x, double y, double z) {
        double half = size / 2.0;
        double cx = Math.max(centerX - half, Math.min(centerX + half - 1.0E-5, x));
        double cz = Math.max(centerZ - half, Math.min(centerZ + half - 1.0E-5, z));
        return BlockPos.containing(cx, y, cz);
    }
}
