// Stand-in for the host library interface com.mojang.serialization.Codec, not the real one.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        // The library passes ops.empty() as the prefix; this stub passes null.
        return encode(input, ops, null);
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
