// Stand-in for Minecraft: a loaded chunk. The stand-in keeps a level's blocks in one map, so a
// chunk is only its position.
package net.minecraft.world.level.chunk;

public record LevelChunk(int x, int z) {
}
