// Stand-in for the host enum net.minecraft.world.entity.MobCategory, not the real one: the spawn
// category of an entity type.
package net.minecraft.world.entity;

import java.util.Locale;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
