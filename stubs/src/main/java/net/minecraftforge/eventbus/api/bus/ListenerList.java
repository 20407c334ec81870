// Stand-in implementation of the host event buses, not the real one: listeners run in the order they were added.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class ListenerList<T> implements CancellableEventBus<T> {
    private final Class<T> type;
    private final List<Predicate<T>> listeners = new CopyOnWriteArrayList<>();

    ListenerList(Class<T> type) {
        this.type = type;
    }

    @Override
    public void addListener(Consumer<T> listener) {
        listeners.add(event -> {
            listener.accept(event);
            return false;
        });
    }

    @Override
    public void addListener(Predicate<T> listener) {
        listeners.add(listener);
    }

    @Override
    public boolean post(T event) {
        // Runs listeners in the order they were added; the host bus sorts them by priority, which
        // this stub has none of.
        for (Predicate<T> listener : listeners) {
            if (listener.test(event)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "EventBus[" + type.getName() + "]";
    }
}
