// Stand-in for the host interface net.minecraft.core.Registry, not the real one.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    <V extends T> V register(Identifier id, V value);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Holder.Reference<T> wrapAsHolder(T value);
}
