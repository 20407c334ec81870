// Stand-in for the host interface net.minecraftforge.eventbus.api.bus.EventBus, not the real one.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Consumer;

public interface EventBus<T> {
    void addListener(Consumer<T> listener);

    /** Posts to every listener in order; returns true when a cancellable listener cancelled it. */
    boolean post(T event);

    static <T> EventBus<T> create(Class<T> type) {
        return new ListenerList<>(type);
    }

    /** The bus of this event type within the group (one per group and type). */
    static <T> EventBus<T> create(BusGroup busGroup, Class<T> type) {
        return busGroup.bus(type);
    }

    static <T> CancellableEventBus<T> createCancellable(Class<T> type) {
        return new ListenerList<>(type);
    }
}
