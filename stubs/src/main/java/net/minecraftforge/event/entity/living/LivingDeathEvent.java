// Stand-in for the host class net.minecraftforge.event.entity.living.LivingDeathEvent, not the real one: a
// living entity is dying from the damage; a listener may cancel the death.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class LivingDeathEvent extends LivingEvent {
    public static final CancellableEventBus<LivingDeathEvent> BUS = EventBus.createCancellable(LivingDeathEvent.class);

    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }
}
