/*
 * Connects the core AlternativeRealitiesService to Fabric server lifecycle, connection,
 * world-change, copy and respawn events, and registers the /altreal Brigadier command tree. On
 * server start it gathers every loaded world's id, plus the ids whose registry entry carries the
 * separate_group tag, and hands both lists to the service with the Fabric config directory. On
 * stopping it saves the online players and then stops the service. Most command handlers pass the
 * service's message list to send. The skyblock subcommands instead run vanilla commands through
 * the dispatcher and share the static SKYBLOCK_RETURNS map between enter and leave.
 */
package com.sylaro.alternativerealities.fabric1201;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.sylaro.alternativerealities.core.AlternativeRealitiesService;
import com.sylaro.alternativerealities.core.DiagnosticSink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5363;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class AlternativeRealitiesFabric1201 implements ModInitializer {
    /**
     * Tag key on the registry named by class_7924.field_41224 with id
     * alternative_realities:separate_group; start looks each loaded world up in that registry and
     * tests the entry against this tag.
     */
    private static final class_6862<class_5363> SEPARATE_GROUP_TAG = class_6862.method_40092(
            class_7924.field_41224,
            class_2960.method_43902("alternative_realities", "separate_group")
    );
    /**
     * The one service instance behind every event and command here. It is built when the class
     * initialises, before onInitialize runs, but only receives its worlds and paths in start.
     */
    private static final AlternativeRealitiesService RUNTIME = new AlternativeRealitiesService(
            new Fabric1201PlayerStateAdapter(),
            DiagnosticSink.standardError()
    );
    /**
     * Keyed by player UUID. enterSkyblock writes an entry, leaveSkyblock removes it, and
     * SERVER_STOPPED clears it. A player who never leaves keeps an entry until then.
     */
    private static final Map<UUID, ReturnPoint> SKYBLOCK_RETURNS = new LinkedHashMap<>();

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(AlternativeRealitiesFabric1201::start);
        // Players are saved before the service stops, while it can still write them; stop is also
        // called again on SERVER_STOPPED, so a normal shutdown reaches it twice.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            RUNTIME.savePlayers(server.method_3760().method_14571());
            RUNTIME.stop();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            RUNTIME.stop();
            // The map is static, so without this clear a later server in the same JVM would
            // inherit return points from the previous one.
            SKYBLOCK_RETURNS.clear();
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> RUNTIME.playerLogin(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> RUNTIME.playerLogout(handler.field_14140));
        // Both ends are passed as namespaced id strings, the same form start collects and the
        // skyblock commands compare against.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                RUNTIME.playerChangedDimension(
                        player,
                        origin.method_27983().method_29177().toString(),
                        destination.method_27983().method_29177().toString()
                )
        );
        // The alive flag is inverted, so the service receives true when the copy follows a death.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) ->
                RUNTIME.playerCloned(oldPlayer, newPlayer, !alive)
        );
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                RUNTIME.playerRespawned(newPlayer)
        );

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // A bare /altreal runs help. The root and the plain action literals have no requires
            // predicate; only group, config and skyblock add one.
            LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("altreal")
                    .executes(context -> execute("help", context.getSource()));
            // Each literal forwards its own name to execute, so a new action only needs its name
            // in this list and handling in the service.
            for (String action : List.of("help", "list", "reload", "save", "restore", "reset_kits", "run_kit")) {
                root.then(class_2170.method_9247(action)
                        .executes(context -> execute(action, context.getSource())));
            }
            root.then(groupCommands());
            root.then(configCommands());
            // Skyblock gets the dispatcher because its handlers run vanilla commands as strings.
            root.then(skyblockCommands(dispatcher));
            dispatcher.register(root);
        });
    }

    /**
     * Shapes: group list, group reset <dimension>, and group <dimension> <group> to assign.
     * StringArgumentType.string() accepts unquoted only letters, digits and _ - . +, so a
     * namespaced id such as minecraft:overworld has to be typed in double quotes.
     */
    private static LiteralArgumentBuilder<class_2168> groupCommands() {
        return class_2170.method_9247("group")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("list")
                        .executes(context -> send(context.getSource(), RUNTIME.listDimensionGroups())))
                .then(class_2170.method_9247("reset")
                        .then(class_2170.method_9244("dimension", StringArgumentType.string())
                                .suggests(AlternativeRealitiesFabric1201::suggestDimensions)
                                .executes(context -> send(context.getSource(), RUNTIME.resetDimensionGroup(
                                        StringArgumentType.getString(context, "dimension")
                                )))))
                .then(class_2170.method_9244("dimension", StringArgumentType.string())
                        .suggests(AlternativeRealitiesFabric1201::suggestDimensions)
                        .then(class_2170.method_9244("group", StringArgumentType.string())
                                .suggests(AlternativeRealitiesFabric1201::suggestGroups)
                                .executes(context -> send(context.getSource(), RUNTIME.setDimensionGroup(
                                        StringArgumentType.getString(context, "dimension"),
                                        StringArgumentType.getString(context, "group")
                                )))));
    }

    /**
     * The value argument is a Brigadier bool, so set can only give an option true or false.
     */
    private static LiteralArgumentBuilder<class_2168> configCommands() {
        return class_2170.method_9247("config")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("list")
                        .executes(context -> send(context.getSource(), RUNTIME.listRuntimeConfig())))
                .then(class_2170.method_9247("get")
                        .then(class_2170.method_9244("option", StringArgumentType.string())
                                .suggests(AlternativeRealitiesFabric1201::suggestConfigOptions)
                                .executes(context -> send(context.getSource(), RUNTIME.getRuntimeConfig(
                                        StringArgumentType.getString(context, "option")
                                )))))
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("option", StringArgumentType.string())
                                .suggests(AlternativeRealitiesFabric1201::suggestConfigOptions)
                                .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(context -> send(context.getSource(), RUNTIME.setRuntimeConfig(
                                                StringArgumentType.getString(context, "option"),
                                                BoolArgumentType.getBool(context, "value")
                                        ))))));
    }

    private static LiteralArgumentBuilder<class_2168> skyblockCommands(
            CommandDispatcher<class_2168> dispatcher
    ) {
        return class_2170.method_9247("skyblock")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("enter")
                        .executes(context -> enterSkyblock(context.getSource(), dispatcher)))
                .then(class_2170.method_9247("leave")
                        .executes(context -> leaveSkyblock(context.getSource(), dispatcher)));
    }

    /**
     * Every path returns 1 through send, including the non-player and failure messages.
     */
    private static int enterSkyblock(
            class_2168 source,
            CommandDispatcher<class_2168> dispatcher
    ) {
        if (!(source.method_9228() instanceof class_3222 player)) {
            return send(source, List.of("This command needs a player context."));
        }
        String currentDimension = player.method_51469()
                .method_27983()
                .method_29177()
                .toString();
        // Remember where the player came from, unless already inside the test dimension.
        if (!currentDimension.equals("alternative_realities:skyblock_testing")) {
            // Example: a player at (10, 70, -5) in the overworld runs enter twice; the second call
            // finds them in the test dimension and skips this put, so leave still returns them to
            // (10, 70, -5).
            SKYBLOCK_RETURNS.put(player.method_5667(), new ReturnPoint(
                    currentDimension,
                    player.method_23317(),
                    player.method_23318(),
                    player.method_23321()
            ));
        }
        // Order matters here. The chunks are force-loaded and the platform built before the
        // teleport, and force-loading is dropped only once the player stands there. If any step
        // throws, the return point stays recorded.
        try {
            prepareSkyblock(dispatcher, source);
            // 0.5 centres the player on block column (0, 0), and y 65 stands them on the grass
            // layer built at y 64.
            dispatcher.execute("execute in alternative_realities:skyblock_testing run teleport @s 0.5 65 0.5", source);
            dispatcher.execute("execute in alternative_realities:skyblock_testing run forceload remove -3 -3 3 3", source);
            return send(source, List.of("Entered the Alternative Realities skyblock test dimension."));
        } catch (CommandSyntaxException exception) {
            return send(source, List.of("Could not enter the skyblock test dimension: " + exception.getMessage()));
        }
    }

    private static int leaveSkyblock(
            class_2168 source,
            CommandDispatcher<class_2168> dispatcher
    ) {
        if (!(source.method_9228() instanceof class_3222 player)) {
            return send(source, List.of("This command needs a player context."));
        }
        if (!player.method_51469().method_27983().method_29177()
                .toString()
                .equals("alternative_realities:skyblock_testing")) {
            return send(source, List.of("You are not in the skyblock test dimension."));
        }
        // The entry is removed before the teleport, so it is used once. If the teleport then
        // fails, a second leave finds no entry and uses the fallback.
        ReturnPoint destination = SKYBLOCK_RETURNS.remove(player.method_5667());
        if (destination == null) {
            // Fallback when no return point was recorded, for example after the map was cleared on
            // server stop.
            destination = new ReturnPoint("minecraft:overworld", 0.5D, 100.0D, 0.5D);
        }
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale. %.6f rounds,
        // so 10.123456789 becomes 10.123457.
        String command = String.format(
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
            return send(source, List.of("Could not leave the skyblock test dimension: " + exception.getMessage()));
        }
    }

    // Force-loads the platform's chunks and builds the platform without overwriting existing blocks.
    private static void prepareSkyblock(
            CommandDispatcher<class_2168> dispatcher,
            class_2168 source
    ) throws CommandSyntaxException {
        // The execute-in prefix runs each command in the test dimension wherever the source
        // currently is.
        String prefix = "execute in alternative_realities:skyblock_testing run ";
        // Forceload takes block coordinates; -3..3 spans chunks -1 and 0 on each axis, four chunks
        // in all, covering the whole 7×7 platform.
        dispatcher.execute(prefix + "forceload add -3 -3 3 3", source);
        // The stone layer is 7×7 (-3..3) at y 63 and the grass is 5×5 (-2..2) at y 64, leaving a
        // one-block stone rim around the grass. A fill that finds no air fails: its layer already
        // stands.
        try {
            dispatcher.execute(prefix + "fill -3 63 -3 3 63 3 minecraft:stone replace minecraft:air", source);
        } catch (CommandSyntaxException layerAlreadyBuilt) {
        }
        // These catches swallow any CommandSyntaxException the fill raises, not only the no-air
        // case.
        try {
            dispatcher.execute(prefix + "fill -2 64 -2 2 64 2 minecraft:grass_block replace minecraft:air", source);
        } catch (CommandSyntaxException layerAlreadyBuilt) {
        }
    }

    /**
     * The typed prefix and the context are ignored; every loaded dimension id is offered.
     */
    private static CompletableFuture<Suggestions> suggestDimensions(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder
    ) {
        RUNTIME.loadedDimensionIds().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestGroups(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder
    ) {
        RUNTIME.configuredGroupIds().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestConfigOptions(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder
    ) {
        RUNTIME.runtimeConfigOptionNames().forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Lets other classes reach the same service instance that the events and commands use.
     */
    public static AlternativeRealitiesService runtime() {
        return RUNTIME;
    }

    /**
     * A world lands in dimensions unconditionally and also in separateGroupDimensions only if its
     * key resolves to a registry entry with SEPARATE_GROUP_TAG. A tagged world therefore appears
     * in both lists, and a world with no registry entry appears only in the first. Both lists
     * follow the order the server iterates its worlds.
     */
    private static void start(MinecraftServer server) {
        List<String> dimensions = new ArrayList<>();
        List<String> separateGroupDimensions = new ArrayList<>();
        class_2378<class_5363> dimensionRegistry = server.method_30611()
                .method_30530(class_7924.field_41224);
        server.method_3738().forEach(world -> {
            String dimensionId = world.method_27983().method_29177().toString();
            dimensions.add(dimensionId);
            dimensionRegistry.method_40264(class_7924.method_47518(world.method_27983()))
                    .filter(entry -> entry.method_40220(SEPARATE_GROUP_TAG))
                    .ifPresent(entry -> separateGroupDimensions.add(dimensionId));
        });
        RUNTIME.start(
                FabricLoader.getInstance().getConfigDir(),
                server.method_27050(class_5218.field_24188),
                dimensions,
                separateGroupDimensions
        );
    }

    private static int execute(String action, class_2168 source) {
        // Non-player sources pass null, leaving it to the service how an action runs without a
        // player.
        Object player = source.method_9228() instanceof class_3222 serverPlayer ? serverPlayer : null;
        return send(source, RUNTIME.command(action, player));
    }

    /**
     * Each string becomes its own literal feedback line, and an empty list sends nothing. It
     * returns 1 regardless of content, so Brigadier counts error messages as success.
     */
    private static int send(class_2168 source, List<String> messages) {
        for (String message : messages) {
            source.method_9226(() -> class_2561.method_43470(message), false);
        }
        return 1;
    }

    /**
     * Exact coordinates at the moment of entering. No rotation is stored, and leave formats these
     * values into a teleport command.
     */
    private record ReturnPoint(String dimension, double x, double y, double z) {
    }
}
