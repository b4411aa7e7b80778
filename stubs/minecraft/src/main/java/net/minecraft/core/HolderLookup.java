// Stand-in for Minecraft: access to registries while reading and writing data.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
    interface Provider {
        /** The stand-in's codecs look nothing up in registries, so the format is used as it is. */
        default <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
            return ops;
        }
    }
}
