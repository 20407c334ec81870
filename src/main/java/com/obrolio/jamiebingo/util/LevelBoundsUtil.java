package com.obrolio.jamiebingo.util;

import net.minecraft.world.level.Level;

public final class LevelBoundsUtil {
    private LevelBoundsUtil() {}

    /** The lowest buildable y. */
    public static int getMinY(Level level) {
        return level.getMinY();
    }

    /** One above the highest buildable y. */
    public static int getMaxY(Level level) {
        return level.getMaxY();
    }
}
