// Stand-in for Minecraft: the keys of the registries the mod and the stand-in server use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

public final class Registries {
    public static final ResourceKey<Registry<LevelStem>> f_256862_ =
            ResourceKey.createRegistryKey(Identifier.parse("minecraft:dimension"));
    public static final ResourceKey<Registry<LevelStem>> LEVEL_STEM = f_256862_;
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.parse("minecraft:dimension"));

    private Registries() {
    }
}
