// Stand-in for Minecraft: the id of an entry in a named registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final Identifier registry;
    private final Identifier location;

    private ResourceKey(Identifier registry, ResourceLocation location) {
        this.registry = registry;
        this.location = Identifier.of(location);
    }

    /**
     * Each call makes a new key here, so compare keys with equals; Minecraft interns keys, so
     * equal ones are the same object.
     */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location, location);
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return m_135785_(registry, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier name) {
        return new ResourceKey<>(Identifier.parse("minecraft:root"), name);
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    public Identifier identifier() {
        return location;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> key && registry.equals(key.registry) && location.equals(key.location);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
