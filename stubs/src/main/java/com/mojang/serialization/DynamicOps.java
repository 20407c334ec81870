// Stand-in for the host library interface com.mojang.serialization.DynamicOps, not the real one.
// Only conversion between one format and itself is supported: the stand-in has a single format (NBT tags).
package com.mojang.serialization;

public interface DynamicOps<T> {
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        throw new UnsupportedOperationException("stand-in ops convert only to themselves");
    }
}
