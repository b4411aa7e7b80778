// Stand-in for Minecraft: named values (strings, numbers, compounds, lists) written as SNBT text,
// such as {Count:16b,id:"minecraft:bread"}.
package net.minecraft.nbt;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    /**
     * Holds plain Java values here; Minecraft's CompoundTag holds Tag objects such as IntTag.
     */
    private final Map<String, Object> values = new TreeMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Map<String, Object> asMap() {
        return values;
    }

    @Override
    public String toString() {
        return values.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + write(entry.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    static String write(Object value) {
        if (value instanceof String text) {
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        String suffix = value instanceof Byte ? "b" : value instanceof Short ? "s" : value instanceof Long ? "L"
                : value instanceof Float ? "f" : value instanceof Double ? "d" : "";
        return value + suffix;
    }
}
