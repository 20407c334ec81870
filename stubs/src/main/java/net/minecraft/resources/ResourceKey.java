// Stand-in for the host class net.minecraft.resources.ResourceKey, not the real one: a registry name plus an id.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one instance per registry and id pair in a concurrent map keyed by their joined string, so
 * repeated create calls return the same object.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final Identifier registry;
    private final Identifier id;

    private ResourceKey(Identifier registry, Identifier id) {
        this.registry = registry;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, Identifier id) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registry.id + "/" + id, k -> new ResourceKey<>(registry.id, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier id) {
        return (ResourceKey<net.minecraft.core.Registry<T>>) INTERNED.computeIfAbsent("root/" + id, k -> new ResourceKey<>(Identifier.withDefaultNamespace("root"), id));
    }

    public Identifier identifier() {
        return id;
    }

    public Identifier registry() {
        return registry;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + id + "]";
    }
}
