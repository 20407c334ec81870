// Stand-in for the host class net.minecraft.world.entity.EntityType, not the real one: a named entity kind.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("minecraft:player");

    private final String id;
    private java.util.function.BiFunction<EntityType<T>, net.minecraft.world.level.Level, T> factory;

    public EntityType(String id) {
        this.id = id;
    }

    /** A kind whose entities create builds. */
    public EntityType(String id, java.util.function.BiFunction<EntityType<T>, net.minecraft.world.level.Level, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** A new entity of this kind in the level, not yet added to it; null for kinds that cannot be built. */
    public T create(net.minecraft.world.level.Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.apply(this, level);
    }

    private MobCategory category = MobCategory.MISC;

    /** A kind of the given category, registered under its id. */
    public static <T extends Entity> EntityType<T> register(String id, MobCategory category) {
        EntityType<T> type = new EntityType<>(id);
        type.category = category;
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.register(net.minecraft.resources.Identifier.parse(id), type);
    }

    public MobCategory getCategory() {
        return category;
    }

    public String getDescriptionId() {
        return "entity." + id.replace(':', '.');
    }

    @Override
    public String toString() {
        return id;
    }
}
