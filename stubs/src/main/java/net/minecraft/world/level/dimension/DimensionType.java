// Stand-in for the host class net.minecraft.world.level.dimension.DimensionType, not the real one: a
// dimension's coordinate scale and the clock its day follows (none in the nether and end).
package net.minecraft.world.level.dimension;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(double coordinateScale, Optional<Holder<WorldClock>> defaultClock) {

    /** How far one block of from is in to: 8 from the nether to the overworld. */
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale() / to.coordinateScale();
    }
}
