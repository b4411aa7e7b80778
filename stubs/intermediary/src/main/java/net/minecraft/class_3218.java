// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
// Blocks that were not placed are air. Chunks load as the host's do: while forced or near a player.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_3218 {
    public static final String AIR = "minecraft:air";
    public static final int VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    private final class_5321<class_3218> key;
    private final Map<List<Integer>, String> blocks = new HashMap<>();
    private final Set<List<Integer>> forcedChunks = new HashSet<>();

    public class_3218(MinecraftServer server, class_5321<class_3218> key) {
        this.server = server;
        this.key = key;
    }

    public class_5321<class_3218> method_27983() {
        return key;
    }

    public MinecraftServer server() {
        return server;
    }

    public String id() {
        return key.method_29177().toString();
    }

    public String blockAt(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), AIR);
    }

    public void placeBlock(int x, int y, int z, String block) {
        if (block.equals(AIR)) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), block);
        }
    }

    /** Returns whether the chunk's forced state changed. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        List<Integer> chunk = List.of(chunkX, chunkZ);
        return forced ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }

    /** A chunk is loaded while it is forced or within view distance of a player in this level. */
    public boolean isLoaded(int chunkX, int chunkZ) {
        return forcedChunks.contains(List.of(chunkX, chunkZ)) || server.method_3760().method_14571().stream()
                .anyMatch(player -> player.method_51469() == this
                        && Math.abs(Math.floorDiv((int) Math.floor(player.method_23317()), 16) - chunkX) <= VIEW_DISTANCE
                        && Math.abs(Math.floorDiv((int) Math.floor(player.method_23321()), 16) - chunkZ) <= VIEW_DISTANCE);
    }
}
