// Stand-in for the host interface net.minecraft.core.HolderLookup, not the real one.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** Access to the registries (the stand-in's are the built-in ones). */
    interface Provider {
        /** The lookup of the registry under the key; throws when there is none. */
        default <T> RegistryLookup<T> lookupOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key) {
            Registry<T> registry = net.minecraft.core.registries.BuiltInRegistries.registry(key);
            if (registry == null) throw new IllegalStateException("Missing registry: " + key);
            return () -> java.util.stream.StreamSupport.stream(registry.spliterator(), false).map(registry::wrapAsHolder);
        }
    }

    /** The entries of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T>, HolderGetter<T> {
        @Override
        default Holder.Reference<T> getOrThrow(net.minecraft.resources.ResourceKey<T> key) {
            return listElements().filter(holder -> holder.unwrapKey().orElse(null) == key).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Missing registry entry: " + key));
        }
    }

    java.util.stream.Stream<Holder.Reference<T>> listElements();
}
