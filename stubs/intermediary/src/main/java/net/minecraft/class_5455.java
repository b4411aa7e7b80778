// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5455 implements class_7225.class_7874 {
    private final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

    public <T> void add(class_5321<class_2378<T>> key, class_2378<T> registry) {
        registries.put(key, registry);
    }

    @SuppressWarnings("unchecked")
    public <T> class_2378<T> method_30530(class_5321<? extends class_2378<T>> key) {
        class_2378<?> registry = registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return (class_2378<T>) registry;
    }
}
