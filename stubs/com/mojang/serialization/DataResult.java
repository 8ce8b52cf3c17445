// Stand-in for DataFixerUpper's DataResult, which no registry here serves: only the members that
// PolyamoryOps uses. It is compiled for the build and tests and left out of the jar.
package com.mojang.serialization;

import java.util.Optional;

/**
 * A result, or the message of an error in its place.
 */
public final class DataResult<R> {
    private final Optional<R> result;
    private final String error;

    private DataResult(final Optional<R> result, final String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(final R result) {
        return new DataResult<>(Optional.of(result), null);
    }

    public static <R> DataResult<R> error(final String message) {
        return new DataResult<>(Optional.empty(), message);
    }

    public Optional<R> result() {
        return result;
    }
}
