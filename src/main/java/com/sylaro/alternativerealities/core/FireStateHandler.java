package com.sylaro.alternativerealities.core;

import com.sylaro.alternativerealities.api.PlayerAttributeHandler;

import java.util.Objects;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

/**
 * Shared vanilla remaining-fire adapter.
 *
 * <p>The platform entrypoints provide the field or accessor, while this class keeps the
 * serialization and reset rules.</p>
 */
public final class FireStateHandler implements PlayerAttributeHandler {
    private final ToIntFunction<Object> read;
    private final ObjIntConsumer<Object> write;

    public FireStateHandler(ToIntFunction<Object> read, ObjIntConsumer<Object> write) {
        this.read = Objects.requireNonNull(read);
        this.write = Objects.requireNonNull(write);
    }

    @Override
    public String capture(Object player) {
        return Integer.toString(read.applyAsInt(player));
    }

    @Override
    public void restore(Object player, String value) {
        write.accept(player, Integer.parseInt(value));
    }

    @Override
    public void reset(Object player) {
        write.accept(player, 0);
    }
}
