// Stand-in server: Minecraft's dedicated server reduced to what the Fabric mods meet, under Fabric's
// intermediary names. It creates the overworld, the nether, the end and one level per dimension
// file in the data packs, binds the dimension tags, lets the operator Steve join, runs what he
// types at the console and prints every message sent to him. Player data is kept in
// world/playerdata. Fabric API's events fire from here, where Fabric hooks them into the game.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5455;
import net.minecraft.class_6862;
import net.minecraft.class_7157;
import net.minecraft.class_7924;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class MinecraftServer {
    public static final GameProfile STEVE = new GameProfile(
            UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)), "Steve");
    /** No client connects, so nothing is ever sent through it. */
    private static final PacketSender NO_CLIENT = new PacketSender() {
    };

    private final Path directory;
    private final Consumer<String> output;
    private final Map<String, class_3218> levels = new LinkedHashMap<>();
    private final class_5455 registries = new class_5455();
    private final class_3324 players = new class_3324();
    private final class_2170 commands = new class_2170();
    private boolean running = true;

    private MinecraftServer(Path directory, Consumer<String> output) throws IOException {
        this.directory = directory;
        this.output = output;
        DataPacks packs = new DataPacks(method_27050(class_5218.field_24188));
        class_2378<class_5363> stems = new class_2378<>();
        List<String> ids = new ArrayList<>(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
        ids.addAll(packs.listJson("dimension").keySet());
        for (String id : ids) {
            levels.put(id, new class_3218(this, class_5321.of(class_7924.LEVEL, class_2960.read(id))));
            stems.register(class_5321.of(class_7924.field_41224, class_2960.read(id)));
        }
        packs.listJson("tags/dimension").forEach((tag, files) -> bindTag(stems, tag, files));
        registries.add(class_7924.field_41224, stems);
    }

    /** Starts the server in the directory, registers commands, and lets Steve join. */
    public static MinecraftServer start(Path directory, Consumer<String> output) throws IOException {
        MinecraftServer server = new MinecraftServer(directory, output);
        CommandRegistrationCallback.EVENT.invoker()
                .register(server.commands.dispatcher(), new class_7157(), new class_2170.class_5364());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        server.join(STEVE);
        return server;
    }

    /**
     * Binds a tag from its files in pack order; "replace" drops what earlier packs listed. A tag
     * with an unreadable file stays unbound. References to other tags (#id) are not followed.
     */
    private static void bindTag(class_2378<class_5363> registry, String tag, List<Path> files) {
        try {
            Set<String> members = new LinkedHashSet<>();
            for (Path file : files) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) {
                    members.clear();
                }
                for (JsonElement entry : json.getAsJsonArray("values")) {
                    members.add(entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString());
                }
            }
            registry.bindTag(class_6862.method_40092(class_7924.field_41224, class_2960.read(tag)), members.stream()
                    .filter(id -> !id.startsWith("#"))
                    .map(id -> class_5321.of(class_7924.field_41224, class_2960.read(id)))
                    .toList());
        } catch (Exception exception) {
            System.err.println("[Server] Could not load dimension tag " + tag + ": " + exception);
        }
    }

    public class_5455 method_30611() {
        return registries;
    }

    public Iterable<class_3218> method_3738() {
        return levels.values();
    }

    public Path method_27050(class_5218 folder) {
        return directory.resolve("world").resolve(folder.relative()).normalize();
    }

    public class_3324 method_3760() {
        return players;
    }

    public class_2170 method_3734() {
        return commands;
    }

    public class_3218 getLevel(String id) {
        return levels.get(id);
    }

    public class_3218 overworld() {
        return levels.values().iterator().next();
    }

    /** The one player, Steve, as he is now. */
    public class_3222 player() {
        return players.method_14571().get(0);
    }

    public void print(String line) {
        output.accept(line);
    }

    /** Runs console lines until "stop" or the end of input, then stops. */
    public void runConsole(BufferedReader input) throws IOException {
        for (String line; running && (line = input.readLine()) != null; ) {
            console(line);
        }
        halt();
    }

    /** A command typed by Steve, or after "?" the completions offered for the rest of the line. */
    public void console(String line) {
        String typed = line.stripLeading();
        if (typed.startsWith("?")) {
            String partial = typed.substring(1).startsWith("/") ? typed.substring(2) : typed.substring(1);
            commands.dispatcher().getCompletionSuggestions(partial, player().method_5671()).join()
                    .getList().forEach(this::print);
        } else if (!typed.isEmpty()) {
            commands.method_44252(player().method_5671(), typed);
        }
    }

    /** Stopping, every player leaves, stopped. */
    public void halt() {
        if (!running) {
            return;
        }
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (class_3222 player : List.copyOf(players.method_14571())) {
            leave(player);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Moves a player; one that changes level fires the world-change event. */
    public void teleport(class_3222 player, class_3218 to, double x, double y, double z) {
        class_3218 from = player.method_51469();
        player.moveTo(to, x, y, z);
        if (from != to) {
            ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(player, from, to);
        }
    }

    /**
     * The player dies, losing what it carries, and respawns as a new player object at the world
     * spawn, with no experience and the same ender chest.
     */
    public void kill(class_3222 player) {
        player.method_31548().clearContent();
        class_3222 respawned = spawn(player.method_7334());
        for (int slot = 0; slot < player.method_7274().method_5439(); slot++) {
            respawned.method_7274().method_5447(slot, player.method_7274().method_5438(slot));
        }
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(player, respawned, false);
        players.method_14571().set(players.method_14571().indexOf(player), respawned);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, respawned, false);
    }

    private class_3222 spawn(GameProfile profile) {
        class_3222 player = new class_3222(overworld(), profile);
        player.moveTo(overworld(), 0.5, 64.0, 0.5);
        return player;
    }

    /** A returning player comes back where it left, with what it had. */
    private void join(GameProfile profile) throws IOException {
        class_3222 player = spawn(profile);
        Path data = playerData(profile);
        if (Files.exists(data)) {
            try {
                class_2487 tag = class_2522.method_10718(Files.readString(data));
                class_3218 level = getLevel((String) tag.get("Dimension"));
                player.moveTo(level == null ? overworld() : level,
                        (Double) tag.get("X"), (Double) tag.get("Y"), (Double) tag.get("Z"));
                player.load(tag);
            } catch (CommandSyntaxException exception) {
                throw new IOException("Unreadable player data " + data, exception);
            }
        }
        players.method_14571().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, NO_CLIENT, this);
    }

    private void leave(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        class_2487 tag = player.save();
        tag.put("Dimension", player.method_51469().id());
        tag.put("X", player.method_23317());
        tag.put("Y", player.method_23318());
        tag.put("Z", player.method_23321());
        try {
            Path data = playerData(player.method_7334());
            Files.createDirectories(data.getParent());
            Files.writeString(data, tag.toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        players.method_14571().remove(player);
    }

    private Path playerData(GameProfile profile) {
        return method_27050(class_5218.field_24188).resolve("playerdata").resolve(profile.getId() + ".dat");
    }
}
