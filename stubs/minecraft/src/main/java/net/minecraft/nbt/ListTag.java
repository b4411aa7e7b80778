// Stand-in for Minecraft: a list of NBT values, written as [a,b].
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ListTag implements Tag {
    private final List<Object> values = new ArrayList<>();

    public void add(Object value) {
        values.add(value);
    }

    public List<Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return values.stream().map(CompoundTag::write).collect(Collectors.joining(",", "[", "]"));
    }
}
