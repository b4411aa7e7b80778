// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_5363>> field_41224 = registry("dimension");
    public static final class_5321<class_2378<class_3218>> LEVEL = registry("dimension");

    private class_7924() {
    }

    public static class_5321<class_5363> method_47518(class_5321<class_3218> level) {
        return class_5321.of(field_41224, level.method_29177());
    }

    private static <T> class_5321<class_2378<T>> registry(String path) {
        return new class_5321<>(new class_2960("minecraft", "root"), new class_2960("minecraft", path));
    }
}
