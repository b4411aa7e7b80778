// Stand-in server: what it tells the loader stand-in, which turns each call into its own events.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface LoaderHooks {
    /**
     * Constructs the mod's main class, as a loader does: the class of the jar or folder holding the
     * mod's metadata file (META-INF/...) that the test accepts.
     */
    static void constructModClass(URL metadata, Predicate<Class<?>> isModClass) throws Exception {
        Path root = ResourceManager.path(metadata).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, LoaderHooks.class.getClassLoader());
                if (isModClass.test(type)) {
                    type.getConstructor().newInstance();
                    return;
                }
            }
        }
        throw new IllegalStateException("No mod class for " + metadata);
    }

    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void serverStarted(MinecraftServer server);

    void playerJoined(ServerPlayer player);

    /** Asked before an entity changes level; false keeps it where it is. */
    boolean entityTravels(Entity entity, ResourceKey<Level> destination);

    void playerChangedLevel(ServerPlayer player, ServerLevel from, ServerLevel to);

    void playerCloned(ServerPlayer original, ServerPlayer replacement, boolean death);

    void playerRespawned(ServerPlayer original, ServerPlayer replacement);

    void playerLeft(ServerPlayer player);

    void serverStopping(MinecraftServer server);

    void serverStopped(MinecraftServer server);
}
