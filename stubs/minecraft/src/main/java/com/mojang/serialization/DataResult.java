// Stand-in for Mojang's DataFixerUpper: a value, or the error that kept it from being made.
package com.mojang.serialization;

/**
 * An error here carries no partial result, as DataFixerUpper's errors can.
 */
public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String error) {
        return new DataResult<>(null, error);
    }

    public boolean isError() {
        return error != null;
    }

    public String error() {
        return error;
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }
}
