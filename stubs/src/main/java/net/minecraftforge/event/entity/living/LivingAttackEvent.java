// Stand-in for the host class net.minecraftforge.event.entity.living.LivingAttackEvent, not the real one: a
// living entity is about to be hurt by the damage; a listener returning true cancels the hit.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class LivingAttackEvent extends LivingEvent {
    public static final CancellableEventBus<LivingAttackEvent> BUS = EventBus.createCancellable(LivingAttackEvent.class);

    private final DamageSource source;
    private final float amount;

    public LivingAttackEvent(LivingEntity entity, DamageSource source, float amount) {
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
