// Stand-in for the host interface net.minecraft.core.HolderGetter, not the real one: finds a registry
// entry by its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    /** The entry under the key; throws when there is none. */
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);
}
