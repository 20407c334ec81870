// Stand-in for the host interface net.minecraft.core.Holder, not the real one.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /** The registry id of the value, or "[unregistered]". */
    default String getRegisteredName() {
        return unwrapKey().map(key -> key.identifier().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override
            public T value() {
                return value;
            }

            @Override
            public Optional<ResourceKey<T>> unwrapKey() {
                return Optional.empty();
            }
        };
    }

    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        /** The tags this entry is in; none unless bound. */
        private java.util.Set<net.minecraft.tags.TagKey<T>> tags = java.util.Set.of();

        /**
         * Tags are never bound in this stub, so this is always false; the host binds them from
         * loaded data and throws on a holder whose tags are unbound.
         */
        public boolean is(net.minecraft.tags.TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Optional<ResourceKey<T>> unwrapKey() {
            Identifier id = registry.getKey(value);
            return id == null ? Optional.empty() : Optional.of(ResourceKey.create((ResourceKey<? extends Registry<T>>) registry.key(), id));
        }
    }
}
