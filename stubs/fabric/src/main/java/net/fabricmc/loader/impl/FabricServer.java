// Stand-in for Fabric Loader's server launcher: reads each fabric.mod.json on the class path,
// calls onInitialize() on its main entrypoints once per process (as the game does), starts the
// stand-in server in the current directory and fires Fabric API events for its happenings.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.LoaderHooks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.Consumer;

public final class FabricServer implements LoaderHooks {
    private static boolean modsLoaded;

    public static void main(String[] args) throws Exception {
        start(Path.of(""), System.out::println).runConsole(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Initializes the mods once per process, then starts a server in the directory. */
    public static synchronized MinecraftServer start(Path directory, Consumer<String> output) throws Exception {
        if (!modsLoaded) {
            ClassLoader loader = FabricServer.class.getClassLoader();
            // Fabric Loader also runs "server" entrypoints on a dedicated server; this stub runs
            // only the "main" list.
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    // Fabric Loader accepts a mod that declares no entrypoints; here a file
                    // without an entrypoints object or main list throws NullPointerException.
                    for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject()
                            .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                        // The adapter field of an object entry is ignored, and a "Class::member"
                        // reference, which Fabric Loader's default adapter accepts, makes
                        // Class.forName fail here.
                        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                        ((ModInitializer) Class.forName(name, true, loader).getConstructor().newInstance()).onInitialize();
                    }
                }
            }
            modsLoaded = true;
        }
        FabricLoader.getInstance().setGameDir(directory);
        return MinecraftServer.start(directory.toAbsolutePath(), new FabricServer(), output);
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandRegistrationCallback.EVENT.invoker()
                .register(dispatcher, new CommandBuildContext() { }, Commands.CommandSelection.DEDICATED);
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
    }

    /** Fabric API offers mods no say in whether an entity changes level. */
    @Override
    public boolean entityTravels(Entity entity, ResourceKey<Level> destination) {
        return true;
    }

    @Override
    public void playerChangedLevel(ServerPlayer player, ServerLevel from, ServerLevel to) {
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(player, from, to);
    }

    @Override
    public void playerCloned(ServerPlayer original, ServerPlayer replacement, boolean death) {
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(original, replacement, !death);
    }

    /** The stand-in server respawns players only after a death. */
    @Override
    public void playerRespawned(ServerPlayer original, ServerPlayer replacement) {
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(original, replacement, false);
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        ServerPlayerEvents.LEAVE.invoker().onLeave(player);
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
