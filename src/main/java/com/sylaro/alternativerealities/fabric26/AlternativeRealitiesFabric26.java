/*
 * Fabric entry point that connects server lifecycle events, player events and the /altreal command
 * tree to one static AlternativeRealitiesService. When the server starts, it collects every loaded
 * dimension id and the ids in the separate_group dimension tag, then starts the service with the
 * config directory and world root. Join, leave, dimension change, clone and respawn events are
 * forwarded to the service as they happen. Stopping saves online players before stopping the
 * service. Commands pass player input through to the service, except the skyblock test commands,
 * which teleport players and track return points in a static map.
 */
package com.sylaro.alternativerealities.fabric26;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.sylaro.alternativerealities.core.AlternativeRealitiesService;
import com.sylaro.alternativerealities.core.DiagnosticSink;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;

public final class AlternativeRealitiesFabric26 implements ModInitializer {
    /**
     * The registry tag checked against each loaded dimension's level stem in start().
     */
    private static final TagKey<LevelStem> SEPARATE_GROUP_TAG = TagKey.create(
        Registries.LEVEL_STEM,
        Identifier.fromNamespaceAndPath("alternative_realities", "separate_group")
    );
    /**
     * The resource path of the same tag, parsed by hand when no loaded dimension is found in the
     * registry tag.
     */
    private static final Identifier SEPARATE_GROUP_TAG_FILE = Identifier.fromNamespaceAndPath(
        "alternative_realities",
        "tags/dimension/separate_group.json"
    );
    private static final DiagnosticSink DIAGNOSTICS = DiagnosticSink.standardError();
    /**
     * A single instance shared by every event handler and command, and handed to other code
     * through runtime().
     */
    private static final AlternativeRealitiesService RUNTIME =
        new AlternativeRealitiesService(new Fabric26PlayerStateAdapter(), DIAGNOSTICS);
    /**
     * Maps a player UUID to where "leave" sends them; entries are consumed on leave, and the whole
     * map is cleared when the server stops.
     */
    private static final Map<UUID, ReturnPoint> SKYBLOCK_RETURNS = new LinkedHashMap<>();

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(AlternativeRealitiesFabric26::start);
        // Players are saved while the player list is still available, before the service stops.
        // The STOPPED handler calls stop() again and empties the static return map so nothing
        // carries into a later server in the same process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            RUNTIME.savePlayers(server.getPlayerList().getPlayers());
            RUNTIME.stop();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            RUNTIME.stop();
            SKYBLOCK_RETURNS.clear();
        });
        ServerPlayerEvents.JOIN.register(RUNTIME::playerLogin);
        ServerPlayerEvents.LEAVE.register(RUNTIME::playerLogout);
        // Dimensions reach the service as id strings such as "minecraft:the_nether".
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
            (player, origin, destination) -> RUNTIME.playerChangedDimension(
                player,
                origin.dimension().identifier().toString(),
                destination.dimension().identifier().toString()
            )
        );
        // Fabric's alive flag is true when the old player was still alive, as on leaving the End,
        // so the service receives true only for a copy after death.
        ServerPlayerEvents.COPY_FROM.register(
            (oldPlayer, newPlayer, alive) -> RUNTIME.playerCloned(oldPlayer, newPlayer, !alive)
        );
        // Only the new player object is passed; the service gets no indication of whether the
        // player died.
        ServerPlayerEvents.AFTER_RESPAWN.register(
            (oldPlayer, newPlayer, alive) -> RUNTIME.playerRespawned(newPlayer)
        );
        CommandRegistrationCallback.EVENT.register(
            (dispatcher, registryAccess, environment) -> registerCommands(dispatcher)
        );
    }

    public static AlternativeRealitiesService runtime() {
        return RUNTIME;
    }

    /**
     * Collects all loaded dimension ids and those tagged separate_group, then starts the service
     * with them; this runs once per SERVER_STARTED.
     */
    private static void start(MinecraftServer server) {
        var dimensions = new ArrayList<String>();
        var separateGroupDimensions = new ArrayList<String>();

        var dimensionRegistry = server.registryAccess()
            .lookupOrThrow(Registries.LEVEL_STEM);
        // Each level key's id is looked up as a level stem with the same id; if no stem exists,
        // the dimension still counts as loaded but never as separate-group.
        server.levelKeys().forEach(levelKey -> {
            var id = levelKey.identifier();
            dimensions.add(id.toString());

            var dimensionKey = ResourceKey.create(Registries.LEVEL_STEM, id);
            dimensionRegistry
                .get(dimensionKey)
                .filter(holder -> holder.is(SEPARATE_GROUP_TAG))
                .ifPresent(holder -> separateGroupDimensions.add(id.toString()));
        });

        // No dimension carries the registry tag: read the tag file directly instead.
        if (separateGroupDimensions.isEmpty()) {
            separateGroupDimensions.addAll(readSeparateGroupResourceHints(server, dimensions));
        }

        // The service receives the Fabric config directory, the world root folder, every loaded
        // dimension id and the separate-group subset.
        RUNTIME.start(
            FabricLoader.getInstance().getConfigDir(),
            server.getWorldPath(LevelResource.ROOT),
            dimensions,
            separateGroupDimensions
        );
    }

    /**
     * Walks every pack's copy of the tag file in the order getResourceStack returns them,
     * imitating tag merging. A "replace": true drops the hints gathered so far. Only plain ids of
     * loaded dimensions are kept; "#" tag references are not expanded. For example, pack A
     * ["mod:a"] followed by pack B with replace and ["mod:b"] gives ["mod:b"].
     */
    private static List<String> readSeparateGroupResourceHints(
        MinecraftServer server,
        List<String> loadedDimensions
    ) {
        var loaded = new HashSet<>(loadedDimensions);
        var hints = new LinkedHashSet<String>();
        for (var resource : server.getResourceManager().getResourceStack(SEPARATE_GROUP_TAG_FILE)) {
            try (Reader reader = resource.openAsReader()) {
                var root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root.has("replace") && root.get("replace").getAsBoolean()) {
                    hints.clear();
                }
                // A file without a values array is skipped, but any replace it declared has
                // already taken effect.
                if (!root.has("values") || !root.get("values").isJsonArray()) {
                    continue;
                }

                for (var entry : root.getAsJsonArray("values")) {
                    var id = tagEntryId(entry);
                    if (id != null && !id.startsWith("#") && loaded.contains(id)) {
                        hints.add(id);
                    }
                }
            } catch (Exception exception) {
                DIAGNOSTICS.log(
                    "Could not read dimension integration tag from " + resource.sourcePackId(),
                    exception
                );
            }
        }
        return List.copyOf(hints);
    }

    /**
     * Accepts both forms a tag entry can take, the plain string "mod:dim" and an object {"id":
     * "mod:dim"}; anything else returns null, and the caller skips it.
     */
    private static String tagEntryId(JsonElement entry) {
        if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
            return entry.getAsString();
        }
        if (entry.isJsonObject()) {
            var id = entry.getAsJsonObject().get("id");
            if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()) {
                return id.getAsString();
            }
        }
        return null;
    }

    /**
     * A bare /altreal runs help. The seven plain actions carry no permission requirement here,
     * while group, config and skyblock require gamemaster level.
     */
    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        var root = Commands
            .literal("altreal")
            .executes(context -> execute("help", context.getSource()));
        for (var action : List.of(
            "help",
            "list",
            "reload",
            "save",
            "restore",
            "reset_kits",
            "run_kit"
        )) {
            // The loop variable is effectively final on each pass, so each literal's lambda
            // captures and runs its own action name.
            root.then(
                Commands
                    .literal(action)
                    .executes(context -> execute(action, context.getSource()))
            );
        }
        root.then(groupCommands());
        root.then(configCommands());
        root.then(skyblockCommands(dispatcher));
        dispatcher.register(root);
    }

    /**
     * Builds group list, group reset <dimension> and group <dimension> <group>.
     * StringArgumentType.string() reads one word or a quoted string, and colons are not allowed in
     * an unquoted word, so an id like minecraft:the_nether has to be typed in quotes.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> groupCommands() {
        return Commands
            .literal("group")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(
                Commands
                    .literal("list")
                    .executes(context -> send(
                        context.getSource(),
                        RUNTIME.listDimensionGroups()
                    ))
            )
            .then(
                Commands
                    .literal("reset")
                    .then(
                        Commands
                            .argument("dimension", StringArgumentType.string())
                            .suggests(AlternativeRealitiesFabric26::suggestDimensions)
                            .executes(context -> send(
                                context.getSource(),
                                RUNTIME.resetDimensionGroup(
                                    StringArgumentType.getString(context, "dimension")
                                )
                            ))
                    )
            )
            .then(
                Commands
                    .argument("dimension", StringArgumentType.string())
                    .suggests(AlternativeRealitiesFabric26::suggestDimensions)
                    .then(
                        Commands
                            .argument("group", StringArgumentType.string())
                            .suggests(AlternativeRealitiesFabric26::suggestGroups)
                            .executes(context -> send(
                                context.getSource(),
                                RUNTIME.setDimensionGroup(
                                    StringArgumentType.getString(context, "dimension"),
                                    StringArgumentType.getString(context, "group")
                                )
                            ))
                    )
            );
    }

    /**
     * Builds config list, get <option> and set <option> <true|false>. Dotted option names are
     * valid unquoted words, and the service resolves the name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> configCommands() {
        return Commands
            .literal("config")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(
                Commands
                    .literal("list")
                    .executes(context -> send(
                        context.getSource(),
                        RUNTIME.listRuntimeConfig()
                    ))
            )
            .then(
                Commands
                    .literal("get")
                    .then(
                        Commands
                            .argument("option", StringArgumentType.string())
                            .suggests(AlternativeRealitiesFabric26::suggestConfigOptions)
                            .executes(context -> send(
                                context.getSource(),
                                RUNTIME.getRuntimeConfig(
                                    StringArgumentType.getString(context, "option")
                                )
                            ))
                    )
            )
            .then(
                Commands
                    .literal("set")
                    .then(
                        Commands
                            .argument("option", StringArgumentType.string())
                            .suggests(AlternativeRealitiesFabric26::suggestConfigOptions)
                            .then(
                                Commands
                                    .argument("value", BoolArgumentType.bool())
                                    .executes(context -> send(
                                        context.getSource(),
                                        RUNTIME.setRuntimeConfig(
                                            StringArgumentType.getString(context, "option"),
                                            BoolArgumentType.getBool(context, "value")
                                        )
                                    ))
                            )
                    )
            );
    }

    /**
     * The dispatcher is passed down so enter and leave can run vanilla execute and teleport
     * commands with the caller's source.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> skyblockCommands(
        CommandDispatcher<CommandSourceStack> dispatcher
    ) {
        return Commands
            .literal("skyblock")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(
                Commands
                    .literal("enter")
                    .executes(context -> enterSkyblock(context.getSource(), dispatcher))
            )
            .then(
                Commands
                    .literal("leave")
                    .executes(context -> leaveSkyblock(context.getSource(), dispatcher))
            );
    }

    private static int enterSkyblock(
        CommandSourceStack source,
        CommandDispatcher<CommandSourceStack> dispatcher
    ) {
        // Console and command-block sources get a message instead, and the command still reports a
        // result of 1.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return send(source, List.of("This command needs a player context."));
        }

        var currentDimension = player.level().dimension().identifier().toString();
        // A return point is stored only when entering from outside the test dimension; entering
        // again from inside keeps the earlier one.
        if (!currentDimension.equals("alternative_realities:skyblock_testing")) {
            SKYBLOCK_RETURNS.put(
                player.getUUID(),
                new ReturnPoint(
                    currentDimension,
                    player.getX(),
                    player.getY(),
                    player.getZ()
                )
            );
        }

        // The platform is prepared before teleporting. The target 0.5 65 0.5 is the centre of
        // block 0,0, standing on the grass laid at y 64.
        try {
            prepareSkyblock(source);
            dispatcher.execute(
                "execute in alternative_realities:skyblock_testing run teleport @s 0.5 65 0.5",
                source
            );
            return send(
                source,
                List.of("Entered the Alternative Realities skyblock test dimension.")
            );
        } catch (CommandSyntaxException exception) {
            return send(
                source,
                List.of("Could not enter the skyblock test dimension: " + exception.getMessage())
            );
        }
    }

    private static int leaveSkyblock(
        CommandSourceStack source,
        CommandDispatcher<CommandSourceStack> dispatcher
    ) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return send(source, List.of("This command needs a player context."));
        }

        var currentDimension = player.level().dimension().identifier().toString();
        if (!currentDimension.equals("alternative_realities:skyblock_testing")) {
            return send(source, List.of("You are not in the skyblock test dimension."));
        }

        // remove() consumes the entry. If there is none, for example after a server restart
        // cleared the map, the fallback is the overworld at 0.5, 100, 0.5.
        var destination = SKYBLOCK_RETURNS.remove(player.getUUID());
        if (destination == null) {
            destination = new ReturnPoint("minecraft:overworld", 0.5D, 100.0D, 0.5D);
        }

        // Locale.ROOT forces a decimal point; x = 12.25 is formatted as "12.250000", which the
        // teleport command parses.
        var command = String.format(
            Locale.ROOT,
            "execute in %s run teleport @s %.6f %.6f %.6f",
            destination.dimension(),
            destination.x(),
            destination.y(),
            destination.z()
        );
        try {
            dispatcher.execute(command, source);
            return send(source, List.of("Left the skyblock test dimension."));
        } catch (CommandSyntaxException exception) {
            return send(
                source,
                List.of("Could not leave the skyblock test dimension: " + exception.getMessage())
            );
        }
    }

    /**
     * Throws a command exception if the test dimension is not loaded; otherwise builds the arrival
     * platform only where blocks are missing.
     */
    private static void prepareSkyblock(CommandSourceStack source) throws CommandSyntaxException {
        var skyblock = source
            .getServer()
            .getLevel(
                ResourceKey.create(
                    Registries.DIMENSION,
                    Identifier.parse("alternative_realities:skyblock_testing")
                )
            );
        if (skyblock == null) {
            throw new SimpleCommandExceptionType(
                Component.literal("The skyblock test dimension is not loaded.")
            ).create();
        }

        // Chunks -1 and 0 on each axis are the four that meet at block 0,0, covering blocks -16 to
        // 15, which holds the whole 7x7 platform.
        for (int chunkX = -1; chunkX <= 0; chunkX++) {
            for (int chunkZ = -1; chunkZ <= 0; chunkZ++) {
                skyblock.getChunk(chunkX, chunkZ);
            }
        }

        // Fill in a stone base with a grass top around the arrival point where blocks are missing.
        for (int x = -3; x <= 3; x++) {
            // Lays a 7x7 stone layer of 49 blocks at y 63; only air is replaced, so existing
            // blocks are kept.
            for (int z = -3; z <= 3; z++) {
                var position = new BlockPos(x, 63, z);
                if (skyblock.getBlockState(position).is(Blocks.AIR)) {
                    skyblock.setBlockAndUpdate(
                        position,
                        Blocks.STONE.defaultBlockState()
                    );
                }
            }
        }

        // A 5x5 grass layer at y 64 sits inside the stone square, directly under the arrival
        // height of 65.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                var position = new BlockPos(x, 64, z);
                if (skyblock.getBlockState(position).is(Blocks.AIR)) {
                    skyblock.setBlockAndUpdate(
                        position,
                        Blocks.GRASS_BLOCK.defaultBlockState()
                    );
                }
            }
        }
    }

    /**
     * Offers the service's loaded dimension ids for the dimension argument.
     */
    private static CompletableFuture<Suggestions> suggestDimensions(
        CommandContext<CommandSourceStack> context,
        SuggestionsBuilder builder
    ) {
        return StringArgumentSuggestions.suggest(RUNTIME.loadedDimensionIds(), builder);
    }

    /**
     * Offers the service's configured group ids for the group argument.
     */
    private static CompletableFuture<Suggestions> suggestGroups(
        CommandContext<CommandSourceStack> context,
        SuggestionsBuilder builder
    ) {
        return StringArgumentSuggestions.suggest(RUNTIME.configuredGroupIds(), builder);
    }

    /**
     * Offers every runtime option name the service reports for the option argument.
     */
    private static CompletableFuture<Suggestions> suggestConfigOptions(
        CommandContext<CommandSourceStack> context,
        SuggestionsBuilder builder
    ) {
        return StringArgumentSuggestions.suggest(RUNTIME.runtimeConfigOptionNames(), builder);
    }

    /**
     * Non-player sources pass null as the player; the service decides how each action handles that
     * case.
     */
    private static int execute(String action, CommandSourceStack source) {
        Object player = source.getEntity() instanceof ServerPlayer serverPlayer
            ? serverPlayer
            : null;
        return send(source, RUNTIME.command(action, player));
    }

    /**
     * Sends each line as its own message without broadcasting to other operators, and always
     * returns 1, so even error messages count as one success.
     */
    private static int send(CommandSourceStack source, List<String> messages) {
        for (var message : messages) {
            source.sendSuccess(() -> Component.literal(message), false);
        }
        return 1;
    }

    /**
     * Holds a dimension id and coordinates only; leaveSkyblock builds its teleport from these, so
     * no facing direction is restored.
     */
    private record ReturnPoint(
        String dimension,
        double x,
        double y,
        double z
    ) {
    }
}
