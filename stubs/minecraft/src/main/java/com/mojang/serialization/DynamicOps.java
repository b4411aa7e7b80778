// Stand-in for Mojang's DataFixerUpper: one data format, as maps of named values and lists.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    /** Values are strings, numbers or values of this format. */
    T createMap(Map<String, Object> values);

    /** Throws IllegalArgumentException when the input is not a map. */
    Map<String, Object> getMap(T input);

    T createList(List<T> values);

    /** Throws IllegalArgumentException when the input is not a list. */
    List<T> getList(T input);
}
