// Stand-in for the host class net.minecraftforge.event.entity.living.LivingExperienceDropEvent, not the real
// one: the experience a killed entity is about to drop, which listeners may change.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class LivingExperienceDropEvent {
    public static final CancellableEventBus<LivingExperienceDropEvent> BUS = EventBus.createCancellable(LivingExperienceDropEvent.class);

    private final LivingEntity entity;
    private final Player attackingPlayer;
    /**
     * Unlike the host class, which also keeps the original amount for getOriginalExperience, this
     * stub stores only this current value.
     */
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        this.entity = entity;
        this.attackingPlayer = attackingPlayer;
        this.droppedExperience = originalExperience;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public Player getAttackingPlayer() {
        return attackingPlayer;
    }

    public int getDroppedExperience() {
        return droppedExperience;
    }

    public void setDroppedExperience(int droppedExperience) {
        this.droppedExperience = droppedExperience;
    }
}
