// Stand-in for the host library interface com.mojang.serialization.Encoder, not the real one.
package com.mojang.serialization;

public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
}
