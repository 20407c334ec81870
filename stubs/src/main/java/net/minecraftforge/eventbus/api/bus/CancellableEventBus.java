// Stand-in for the host interface net.minecraftforge.eventbus.api.bus.CancellableEventBus, not the real
// one: listeners that return true cancel the event and stop later listeners.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Predicate;

public interface CancellableEventBus<T> extends EventBus<T> {
    void addListener(Predicate<T> listener);
}
