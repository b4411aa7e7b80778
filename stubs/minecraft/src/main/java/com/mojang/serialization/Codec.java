// Stand-in for Mojang's DataFixerUpper: writes values of one type to a data format and reads them back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Lists of this codec's values; the first element that fails fails the whole list. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> encoded = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> result = element.encodeStart(ops, value);
                    if (result.isError()) {
                        return DataResult.error(result.error());
                    }
                    encoded.add(result.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                List<A> decoded = new ArrayList<>();
                for (T value : ops.getList(input)) {
                    DataResult<A> result = element.parse(ops, value);
                    if (result.isError()) {
                        return DataResult.error(result.error());
                    }
                    decoded.add(result.getOrThrow());
                }
                return DataResult.success(decoded);
            }
        };
    }
}
