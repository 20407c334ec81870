// Stand-in for the host class net.minecraftforge.eventbus.api.bus.BusGroup, not the real one: a named
// group of buses; a mod's own group also collects the registers that run at load.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BusGroup {
    public static final BusGroup DEFAULT = new BusGroup("default");

    private final String name;
    private final List<Runnable> registrations = new ArrayList<>();
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    public BusGroup(String name) {
        this.name = name;
    }

    public static BusGroup create(String name) {
        return new BusGroup(name);
    }

    public String name() {
        return name;
    }

    /** Used by the stand-in registries: work to run when the loader fires registration. */
    public void onRegister(Runnable registration) {
        registrations.add(registration);
    }

    /** Used by EventBus.create(BusGroup, Class): this group's bus for the event type. */
    @SuppressWarnings("unchecked")
    <T> EventBus<T> bus(Class<T> type) {
        return (EventBus<T>) buses.computeIfAbsent(type, t -> new ListenerList<>(type));
    }

    public void fireRegistration() {
        for (Runnable r : List.copyOf(registrations)) r.run();
        registrations.clear();
    }
}
