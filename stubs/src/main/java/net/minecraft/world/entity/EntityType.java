// Stand-in for the host class net.minecraft.world.entity.EntityType, not the real one: a named entity kind.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("minecraft:player");

    private final String id;

    public EntityType(String id) {
        this.id = id;
    }

    public String getDescriptionId() {
        return "entity." + id.replace(':', '.');
    }

    @Override
    public String toString() {
        return id;
    }
}
