// Stand-in server: Minecraft's dedicated server reduced to what the mod meets. It creates the
// overworld, the nether, the end and one level per dimension file in the data packs, binds the
// dimension tags, lets the operator Steve join, runs what he types at the console and prints every
// message sent to him. Player data is kept in world/playerdata.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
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

    private final Path directory;
    private final LoaderHooks hooks;
    private final Consumer<String> output;
    private final ResourceManager resources;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registries = new RegistryAccess();
    private final PlayerList players = new PlayerList();
    private final Commands commands = new Commands();
    private boolean running = true;

    private MinecraftServer(Path directory, LoaderHooks hooks, Consumer<String> output) throws IOException {
        this.directory = directory;
        this.hooks = hooks;
        this.output = output;
        this.resources = new ResourceManager(m_129843_(LevelResource.f_78182_));
        Registry<LevelStem> stems = new Registry<>();
        List<String> ids = new ArrayList<>(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
        ids.addAll(resources.listJson("dimension").keySet());
        for (String id : ids) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.DIMENSION, Identifier.parse(id));
            levels.put(key, new ServerLevel(this, key));
            stems.register(ResourceKey.m_135785_(Registries.f_256862_, Identifier.parse(id)), new LevelStem());
        }
        resources.listJson("tags/dimension").forEach((tag, files) -> bindTag(stems, tag, files));
        registries.add(Registries.f_256862_, stems);
    }

    /** Starts the server in the directory, registers commands, and lets Steve join. */
    public static MinecraftServer start(Path directory, LoaderHooks hooks, Consumer<String> output) throws IOException {
        MinecraftServer server = new MinecraftServer(directory, hooks, output);
        hooks.registerCommands(server.commands.getDispatcher());
        hooks.serverStarted(server);
        server.join(STEVE);
        return server;
    }

    /**
     * Binds a tag from its files in pack order; "replace" drops what earlier packs listed. A tag
     * with an unreadable file stays unbound. References to other tags (#id) are not followed.
     */
    private static void bindTag(Registry<LevelStem> registry, String tag, List<Path> files) {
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
            registry.bindTag(TagKey.m_203882_(Registries.f_256862_, Identifier.parse(tag)), members.stream()
                    .filter(id -> !id.startsWith("#"))
                    .map(id -> ResourceKey.m_135785_(Registries.f_256862_, Identifier.parse(id)))
                    .toList());
        } catch (Exception exception) {
            System.err.println("[Server] Could not load dimension tag " + tag + ": " + exception);
        }
    }

    public RegistryAccess m_206579_() {
        return registries;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public Set<ResourceKey<Level>> m_129784_() {
        return levels.keySet();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Path m_129843_(LevelResource resource) {
        return directory.resolve("world").resolve(resource.id()).normalize();
    }

    public Path getWorldPath(LevelResource resource) {
        return m_129843_(resource);
    }

    public PlayerList m_6846_() {
        return players;
    }

    public PlayerList getPlayerList() {
        return players;
    }

    public Commands m_129892_() {
        return commands;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Collection<ServerLevel> levels() {
        return levels.values();
    }

    /**
     * Takes the first level, which is the overworld only because the constructor adds it first;
     * Minecraft looks the overworld up by its key.
     */
    public ServerLevel overworld() {
        return levels.values().iterator().next();
    }

    public ResourceManager getResourceManager() {
        return resources;
    }

    /** The one player, Steve, as he is now. */
    public ServerPlayer player() {
        return players.m_11314_().get(0);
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
            commands.getDispatcher().getCompletionSuggestions(partial, player().m_20203_()).join()
                    .getList().forEach(this::print);
        } else if (!typed.isEmpty()) {
            commands.m_230957_(player().m_20203_(), typed);
        }
    }

    /** Stopping, every player leaves, stopped. */
    public void halt() {
        if (!running) {
            return;
        }
        running = false;
        hooks.serverStopping(this);
        for (ServerPlayer player : List.copyOf(players.m_11314_())) {
            leave(player);
        }
        hooks.serverStopped(this);
    }

    /** Moves an entity; one about to change level asks the loader first. False: it was kept. */
    public boolean teleport(Entity entity, ServerLevel to, double x, double y, double z) {
        ServerLevel from = entity.serverLevel();
        if (from != to && !hooks.entityTravels(entity, to.m_46472_())) {
            return false;
        }
        entity.moveTo(to, x, y, z);
        if (from != to && entity instanceof ServerPlayer player) {
            hooks.playerChangedLevel(player, from, to);
        }
        return true;
    }

    /**
     * The player dies, losing what it carries, and respawns as a new player object at the world
     * spawn, with no experience and the same ender chest.
     */
    public void kill(ServerPlayer player) {
        // The inventory is cleared rather than dropped, and experience is simply not carried over;
        // Minecraft drops both unless keepInventory is on.
        player.m_150109_().clearContent();
        ServerPlayer respawned = spawn(player.m_36316_());
        for (int slot = 0; slot < player.m_36327_().m_6643_(); slot++) {
            respawned.m_36327_().m_6836_(slot, player.m_36327_().m_8020_(slot));
        }
        hooks.playerCloned(player, respawned, true);
        players.m_11314_().set(players.m_11314_().indexOf(player), respawned);
        hooks.playerRespawned(player, respawned);
    }

    private ServerPlayer spawn(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(overworld(), profile);
        // Every spawn is at 0.5, 64, 0.5 in the first level; Minecraft uses the level's spawn
        // point or the player's respawn position.
        player.moveTo(overworld(), 0.5, 64.0, 0.5);
        return player;
    }

    /** A returning player comes back where it left, with what it had. */
    private void join(GameProfile profile) throws IOException {
        ServerPlayer player = spawn(profile);
        Path data = playerData(profile);
        if (Files.exists(data)) {
            try {
                CompoundTag tag = TagParser.m_129359_(Files.readString(data));
                ServerLevel level = getLevel(ResourceKey.m_135785_(Registries.DIMENSION,
                        Identifier.parse((String) tag.get("Dimension"))));
                player.moveTo(level == null ? overworld() : level,
                        (Double) tag.get("X"), (Double) tag.get("Y"), (Double) tag.get("Z"));
                player.load(tag);
            } catch (CommandSyntaxException exception) {
                throw new IOException("Unreadable player data " + data, exception);
            }
        }
        players.m_11314_().add(player);
        hooks.playerJoined(player);
    }

    private void leave(ServerPlayer player) {
        hooks.playerLeft(player);
        CompoundTag tag = player.saveWithoutId();
        tag.put("Dimension", player.serverLevel().id());
        tag.put("X", player.m_20185_());
        tag.put("Y", player.m_20186_());
        tag.put("Z", player.m_20189_());
        try {
            Path data = playerData(player.m_36316_());
            Files.createDirectories(data.getParent());
            // Written as SNBT text; Minecraft stores player data as compressed binary NBT, so its
            // files and these cannot be swapped.
            Files.writeString(data, tag.toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        players.m_11314_().remove(player);
    }

    private Path playerData(GameProfile profile) {
        return m_129843_(LevelResource.f_78182_).resolve("playerdata").resolve(profile.getId() + ".dat");
    }
}
