// Stand-in for Minecraft: the entries of one registry, each with the tags bound to it.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> entries = new LinkedHashMap<>();

    public void register(ResourceKey<T> key, T value) {
        entries.put(key, new Holder<>(value));
    }

    public Optional<Holder<T>> m_203636_(ResourceKey<T> key) {
        return Optional.ofNullable(entries.get(key));
    }

    public Optional<Holder<T>> get(ResourceKey<T> key) {
        return m_203636_(key);
    }

    /** Puts the tag on each listed entry that is registered. */
    public void bindTag(TagKey<T> tag, Collection<ResourceKey<T>> members) {
        members.forEach(key -> m_203636_(key).ifPresent(holder -> holder.tags.add(tag)));
    }
}
