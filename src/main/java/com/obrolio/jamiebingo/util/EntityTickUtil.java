package com.obrolio.jamiebingo.util;

import net.minecraft.world.entity.Entity;

public final class EntityTickUtil {
    private EntityTickUtil() {}

    /** Ticks the entity has lived; 0 for null. */
    public static int getTickCount(Entity entity) {
        return entity == null ? 0 : entity.tickCount;
    }
}
