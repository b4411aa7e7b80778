// Stand-in for Fabric Loader's server launcher: loads each mod as Fabric does (every fabric.mod.json
// on the class path, calling onInitialize() on its entrypoints.main classes once per process),
// then starts the stand-in server in the current directory.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.Consumer;

public final class FabricServer {
    private static boolean modsLoaded;

    private FabricServer() {
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(""), System.out::println).runConsole(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Loads the mods once per process, as the game does, then starts a server in the directory. */
    public static synchronized MinecraftServer start(Path directory, Consumer<String> output) throws Exception {
        FabricLoader.getInstance().setGameDirectory(directory);
        if (!modsLoaded) {
            for (URL url : Collections.list(FabricServer.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement entrypoints = JsonParser.parseReader(reader).getAsJsonObject().get("entrypoints");
                    for (JsonElement main : entrypoints.getAsJsonObject().getAsJsonArray("main")) {
                        Class<?> type = Class.forName(main.getAsString(), true, FabricServer.class.getClassLoader());
                        ((ModInitializer) type.getConstructor().newInstance()).onInitialize();
                    }
                }
            }
            modsLoaded = true;
        }
        return MinecraftServer.start(directory.toAbsolutePath(), output);
    }
}
