// Stand-in for the host class net.minecraft.util.context.ContextKey, not the real one: a named, typed key.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    public static <T> ContextKey<T> vanilla(String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
