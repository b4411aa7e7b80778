package com.sylaro.alternativerealities.api;

/**
 * Captures and restores one platform-specific player attribute.
 */
public interface PlayerAttributeHandler {
    String capture(Object player) throws Exception;

    void restore(Object player, String serializedValue) throws Exception;

    void reset(Object player) throws Exception;
}
