// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class class_2371<E> extends AbstractList<E> {
    private final List<E> list;

    private class_2371(List<E> list) {
        this.list = list;
    }

    public static <E> class_2371<E> withSize(int size, E fill) {
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, Objects.requireNonNull(fill))));
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public E set(int index, E element) {
        return list.set(index, Objects.requireNonNull(element));
    }

    @Override
    public int size() {
        return list.size();
    }
}
