// Stand-in for the host class net.minecraftforge.event.entity.living.AnimalTameEvent, not the real one: a
// player tames an animal; a listener may cancel it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AnimalTameEvent extends LivingEvent {
    public static final CancellableEventBus<AnimalTameEvent> BUS = EventBus.createCancellable(AnimalTameEvent.class);

    private final Animal animal;
    private final Player tamer;

    public AnimalTameEvent(Animal animal, Player tamer) {
        super(animal);
        this.animal = animal;
        this.tamer = tamer;
    }

    public Animal getAnimal() {
        return animal;
    }

    public Player getTamer() {
        return tamer;
    }
}
