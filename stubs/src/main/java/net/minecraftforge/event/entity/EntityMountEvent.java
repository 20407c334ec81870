// Stand-in for the host class net.minecraftforge.event.entity.EntityMountEvent, not the real one: an entity
// mounts or dismounts another; a listener may cancel it.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class EntityMountEvent {
    public static final CancellableEventBus<EntityMountEvent> BUS = EventBus.createCancellable(EntityMountEvent.class);

    private final Entity entityMounting;
    private final Entity entityBeingMounted;
    /**
     * This stub keeps the level but has no getter for it, unlike Forge, whose event offers
     * getLevel and also isDismounting.
     */
    private final Level level;
    private final boolean isMounting;

    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, Level level, boolean isMounting) {
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.level = level;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() {
        return entityMounting;
    }

    public Entity getEntityBeingMounted() {
        return entityBeingMounted;
    }

    public boolean isMounting() {
        return isMounting;
    }
}
