/*
 * Gives an entity's UUID, the key QuestTracker's maps use per player; null for a null entity.
 */
package com.obrolio.jamiebingo.util;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class EntityUtil {
    private EntityUtil() {}

    public static UUID getUUID(Entity entity) {
        return entity == null ? null : entity.getUUID();
    }
}
