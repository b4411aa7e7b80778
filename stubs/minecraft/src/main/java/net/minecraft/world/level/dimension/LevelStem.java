// Stand-in for Minecraft: a dimension's definition, one per level, as registered.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
