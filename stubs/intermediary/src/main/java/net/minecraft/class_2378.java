// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class class_2378<T> {
    private final Map<class_5321<T>, class_6880<T>> entries = new LinkedHashMap<>();

    public void register(class_5321<T> key) {
        entries.put(key, new class_6880<>());
    }

    public Optional<class_6880<T>> method_40264(class_5321<T> key) {
        return Optional.ofNullable(entries.get(key));
    }

    /** Puts the tag on each listed entry that is registered. */
    public void bindTag(class_6862<T> tag, Collection<class_5321<T>> members) {
        members.forEach(key -> method_40264(key).ifPresent(entry -> entry.tags.add(tag)));
    }
}
