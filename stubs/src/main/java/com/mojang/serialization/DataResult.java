// Stand-in for the host library class com.mojang.serialization.DataResult, not the real one.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * The library takes a message Supplier and may keep a partial result; this stub does neither.
     */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> error() {
        return Optional.ofNullable(error);
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }

    public <U> DataResult<U> map(java.util.function.Function<? super R, ? extends U> fn) {
        return error == null ? success(fn.apply(value)) : error(error);
    }
}
