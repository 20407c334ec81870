// Stand-in for the host class net.minecraftforge.event.entity.living.LivingDamageEvent, not the real one: a
// living entity is about to lose health to the damage (after armour); a listener may cancel it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class LivingDamageEvent extends LivingEvent {
    public static final CancellableEventBus<LivingDamageEvent> BUS = EventBus.createCancellable(LivingDamageEvent.class);

    private final DamageSource source;
    private final float amount;

    public LivingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }
}
