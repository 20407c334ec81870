// Stand-in for the host interface net.minecraftforge.registries.IForgeRegistry, not the real one: a view
// of a vanilla registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public interface IForgeRegistry<T> extends Iterable<T> {
    Registry<T> vanilla();

    default Identifier getKey(T value) {
        return value == null ? null : vanilla().getKey(value);
    }

    default T getValue(Identifier id) {
        return vanilla().getValue(id);
    }

    default boolean containsKey(Identifier id) {
        return vanilla().containsKey(id);
    }

    @Override
    default java.util.Iterator<T> iterator() {
        return vanilla().iterator();
    }
}
