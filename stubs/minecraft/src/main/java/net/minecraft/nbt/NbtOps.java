// Stand-in for Minecraft: NBT as a data format for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createMap(Map<String, Object> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public Map<String, Object> getMap(Tag input) {
        // Throws on a non-compound; Minecraft's NbtOps reports this through a DataResult error
        // instead.
        if (!(input instanceof CompoundTag compound)) {
            throw new IllegalArgumentException("Not a compound: " + input);
        }
        return compound.asMap();
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public List<Tag> getList(Tag input) {
        if (!(input instanceof ListTag list)) {
            throw new IllegalArgumentException("Not a list: " + input);
        }
        return list.values().stream().map(Tag.class::cast).toList();
    }
}
