// Stand-in for the host class net.minecraftforge.event.entity.EntityJoinLevelEvent, not the real one:
// an entity joining a level, newly spawned or loaded from disk; a listener returning true keeps it out.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class EntityJoinLevelEvent {
    public static final CancellableEventBus<EntityJoinLevelEvent> BUS = EventBus.createCancellable(EntityJoinLevelEvent.class);

    private final Entity entity;
    private final Level level;
    private final boolean loadedFromDisk;

    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        this.entity = entity;
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    public Entity getEntity() {
        return entity;
    }

    public Level getLevel() {
        return level;
    }

    public boolean loadedFromDisk() {
        return loadedFromDisk;
    }
}
