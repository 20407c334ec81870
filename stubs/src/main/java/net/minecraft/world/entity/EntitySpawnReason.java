// Stand-in for the host enum net.minecraft.world.entity.EntitySpawnReason, not the real one.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, COMMAND, SPAWN_ITEM_USE, LOAD
}
