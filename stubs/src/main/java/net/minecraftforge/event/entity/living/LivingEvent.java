// Stand-in for the host class net.minecraftforge.event.entity.living.LivingEvent, not the real one: events
// about a living entity.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class LivingEvent {
    private final LivingEntity entity;

    protected LivingEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /** The entity jumps. */
    public static final class LivingJumpEvent extends LivingEvent {
        public static final EventBus<LivingJumpEvent> BUS = EventBus.create(LivingJumpEvent.class);

        public LivingJumpEvent(LivingEntity entity) {
            super(entity);
        }
    }
}
