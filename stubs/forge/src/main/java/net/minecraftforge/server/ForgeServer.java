// Stand-in for Forge's server launcher: loads each mod as Forge does (every modId in a
// META-INF/mods.toml, by constructing the @Mod class with that id from the same jar or folder),
// starts the stand-in server in the current directory and turns its happenings into Forge events.
package net.minecraftforge.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.LoaderHooks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class ForgeServer implements LoaderHooks {
    private static boolean modsLoaded;

    public static void main(String[] args) throws Exception {
        start(Path.of(""), System.out::println).runConsole(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Loads the mods once per process, as the game does, then starts a server in the directory. */
    public static synchronized MinecraftServer start(Path directory, Consumer<String> output) throws Exception {
        if (!modsLoaded) {
            for (URL url : Collections.list(ForgeServer.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                try (Reader reader = Files.newBufferedReader(ResourceManager.path(url))) {
                    List<Config> mods = new TomlParser().parse(reader).get("mods");
                    for (Config mod : mods) {
                        String modId = mod.get("modId");
                        // Forge also registers classes marked @Mod.EventBusSubscriber; this stub
                        // only constructs the matching @Mod class, so listeners must be registered
                        // by the mod itself.
                        LoaderHooks.constructModClass(url, type -> type.isAnnotationPresent(Mod.class)
                                && type.getAnnotation(Mod.class).value().equals(modId));
                    }
                }
            }
            modsLoaded = true;
        }
        FMLPaths.loadAbsolutePaths(directory);
        return MinecraftServer.start(directory.toAbsolutePath(), new ForgeServer(), output);
    }

    /**
     * Forge's bus orders listeners by EventPriority and, unless receiveCanceled is set, skips them
     * once an event is canceled; this stub calls every matching listener in registration order.
     */
    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Forge's RegisterCommandsEvent also carries the command selection and build context; this
        // stub passes only the dispatcher.
        post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        post(new ServerStartedEvent(server));
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public boolean entityTravels(Entity entity, ResourceKey<Level> destination) {
        return !post(new EntityTravelToDimensionEvent(entity, destination));
    }

    @Override
    public void playerChangedLevel(ServerPlayer player, ServerLevel from, ServerLevel to) {
        post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.m_46472_(), to.m_46472_()));
    }

    @Override
    public void playerCloned(ServerPlayer original, ServerPlayer replacement, boolean death) {
        post(new PlayerEvent.Clone(replacement, original, death));
    }

    @Override
    public void playerRespawned(ServerPlayer original, ServerPlayer replacement) {
        post(new PlayerEvent.PlayerRespawnEvent(replacement));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        post(new ServerStoppedEvent(server));
    }
}
