package com.obrolio.jamiebingo.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class EntityLevelUtil {
    private EntityLevelUtil() {}

    /** The level the entity is in (a ServerLevel for a server player). */
    public static Level getLevel(Entity entity) {
        return entity == null ? null : entity.level();
    }
}
