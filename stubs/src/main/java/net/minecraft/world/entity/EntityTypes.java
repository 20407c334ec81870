// Stand-in for the host class net.minecraft.world.entity.EntityTypes, not the real one: the entity
// kinds the mod builds.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ArmorStand;

public final class EntityTypes {
    private EntityTypes() {}

    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("minecraft:armor_stand", ArmorStand::new);
}
