// Stand-in for the host class net.minecraftforge.event.entity.living.BabyEntitySpawnEvent, not the real one:
// two mobs bred and their child is about to spawn; a listener may cancel it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class BabyEntitySpawnEvent {
    public static final CancellableEventBus<BabyEntitySpawnEvent> BUS = EventBus.createCancellable(BabyEntitySpawnEvent.class);

    private final LivingEntity parentA;
    private final LivingEntity parentB;
    private final Player causedByPlayer;
    private AgeableMob child;

    public BabyEntitySpawnEvent(LivingEntity parentA, LivingEntity parentB, Player causedByPlayer, AgeableMob child) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.causedByPlayer = causedByPlayer;
        this.child = child;
    }

    /** The player who fed the parents, or null. */
    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    public AgeableMob getChild() {
        return child;
    }

}
