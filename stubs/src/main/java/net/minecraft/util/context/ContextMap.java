// Stand-in for the host class net.minecraft.util.context.ContextMap, not the real one: values by key.
package net.minecraft.util.context;

import java.util.Map;

public final class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    public ContextMap(Map<ContextKey<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    /** The value for the key, or null when the context has none. */
    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) values.get(key);
    }
}
