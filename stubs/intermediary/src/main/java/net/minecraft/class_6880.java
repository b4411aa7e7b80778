// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_6880<T> {
    final Set<class_6862<T>> tags = new HashSet<>();

    public boolean method_40220(class_6862<T> tag) {
        return tags.contains(tag);
    }
}
