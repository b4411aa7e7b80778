// Stand-in for Minecraft: a registered value with its tags.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.HashSet;
import java.util.Set;

/**
 * A class here; Minecraft's Holder is an interface.
 */
public class Holder<T> {
    final Set<TagKey<T>> tags = new HashSet<>();
    private final T value;

    Holder(T value) {
        this.value = value;
    }

    public T value() {
        return value;
    }

    public boolean m_203656_(TagKey<T> tag) {
        return tags.contains(tag);
    }

    public boolean is(TagKey<T> tag) {
        return m_203656_(tag);
    }
}
