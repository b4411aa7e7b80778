// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 method_29177) {
    public static <T> class_5321<T> of(class_5321<? extends class_2378<T>> registry, class_2960 location) {
        return new class_5321<>(registry.method_29177, location);
    }
}
