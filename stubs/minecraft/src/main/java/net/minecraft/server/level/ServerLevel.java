// Stand-in for Minecraft: a loaded dimension of the stand-in server, holding its placed blocks,
// force-loaded chunks and non-player entities. Unplaced blocks are air. Chunks load as the host's
// do: while forced or near a player.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerLevel extends Level {
    public static final String AIR = "minecraft:air";
    public static final int VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    private final Map<BlockPos, String> blocks = new HashMap<>();
    private final Set<List<Integer>> forcedChunks = new LinkedHashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public String blockAt(BlockPos position) {
        return blocks.getOrDefault(position, AIR);
    }

    public void placeBlock(BlockPos position, String block) {
        if (block.equals(AIR)) {
            blocks.remove(position);
        } else {
            blocks.put(position, block);
        }
    }

    public BlockState getBlockState(BlockPos position) {
        return new Block(blockAt(position)).defaultBlockState();
    }

    public void setBlockAndUpdate(BlockPos position, BlockState state) {
        placeBlock(position, state.block().id());
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(chunkX, chunkZ);
    }

    /** Returns whether the chunk's forced state changed. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        List<Integer> chunk = List.of(chunkX, chunkZ);
        return forced ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }

    /** A chunk is loaded while it is forced or within view distance of a player in this level. */
    public boolean isLoaded(int chunkX, int chunkZ) {
        return forcedChunks.contains(List.of(chunkX, chunkZ)) || server.m_6846_().m_11314_().stream()
                .anyMatch(player -> player.serverLevel() == this
                        && Math.abs(Math.floorDiv((int) Math.floor(player.m_20185_()), 16) - chunkX) <= VIEW_DISTANCE
                        && Math.abs(Math.floorDiv((int) Math.floor(player.m_20189_()), 16) - chunkZ) <= VIEW_DISTANCE);
    }

    public List<Entity> entities() {
        return entities;
    }

    public String id() {
        return m_46472_().m_135782_().toString();
    }
}
