// Stand-in for the host class net.minecraftforge.registries.DeferredRegister, not the real one: entries are
// created and put in the registry when the loader fires the mod bus group's registration.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public ResourceKey<T> key(String name) {
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<T>> registryKey = registry.vanilla().key();
        return ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(modId, name));
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries after registration ran");
        // Forge throws when a second entry uses the same name, but this stub adds it anyway,
        // because each new RegistryObject is a separate map key.
        RegistryObject<I> object = new RegistryObject<>(Identifier.fromNamespaceAndPath(modId, name));
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    public void register(BusGroup modBusGroup) {
        modBusGroup.onRegister(this::registerAll);
    }

    private void registerAll() {
        registered = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> entry : entries.entrySet()) {
            T value = entry.getValue().get();
            registry.vanilla().register(entry.getKey().getId(), value);
            entry.getKey().bind(value);
        }
    }
}
