/*
 * Tells whether a level runs on the client side; a null level gives false.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.world.level.Level;

public final class LevelSideUtil {
    private LevelSideUtil() {}

    public static boolean isClientSide(Level level) {
        return level != null && level.isClientSide();
    }
}
