/*
 * Reads an entity's pitch (x rotation) in degrees; a null entity throws, with no default.
 */
package com.obrolio.jamiebingo.util;

import net.minecraft.world.entity.Entity;

public final class EntityRotationUtil {
    private EntityRotationUtil() {}

    /** The entity's pitch. */
    public static float getXRot(Entity entity) {
        return entity.getXRot();
    }
}
