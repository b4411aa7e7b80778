/*
 * Connects Forge server events and chat commands to one shared AlternativeRealitiesService. When
 * the server starts, it collects every loaded dimension id, plus those whose stem carries the
 * separate_group tag, and starts the service with them. Stopping, login, logout, dimension change,
 * clone, respawn and cross-dimension travel are then forwarded to the service. The /altreal tree
 * sends plain actions through RUNTIME.command and group and config subcommands to their own
 * service calls. Skyblock enter/leave runs vanilla commands through the dispatcher and keeps each
 * player's departure point in SKYBLOCK_RETURNS until they leave. Both are static, so they outlive
 * a server stop within one JVM, and only the return points are cleared when the server has
 * stopped.
 */
package com.sylaro.alternativerealities.forge1201;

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

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod("alternative_realities")
public final class AlternativeRealitiesForge1201 {
    /**
     * Tag on dimension stems; at server start, any loaded dimension whose stem holds it is also
     * passed to the service in the separate-group list.
     */
    private static final TagKey<LevelStem> SEPARATE_GROUP_TAG = TagKey.m_203882_(
            Registries.f_256862_,
            new ResourceLocation("alternative_realities", "separate_group")
    );
    /**
     * The single service every handler and command goes through, built with the Forge player
     * adapter and a sink writing diagnostics to standard error.
     */
    private static final AlternativeRealitiesService RUNTIME = new AlternativeRealitiesService(
            new Forge1201PlayerStateAdapter(),
            DiagnosticSink.standardError()
    );
    /**
     * Return points keyed by player UUID: written on skyblock enter unless the player is already
     * inside, removed on leave, and wiped on server stop.
     */
    private static final Map<UUID, ReturnPoint> SKYBLOCK_RETURNS = new LinkedHashMap<>();

    public AlternativeRealitiesForge1201() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        List<String> dimensions = new ArrayList<>();
        List<String> separateGroupDimensions = new ArrayList<>();
        Registry<LevelStem> dimensionRegistry = server.m_206579_().m_175515_(Registries.f_256862_);
        // Each level key's location is recorded as a string, so every loaded dimension is listed
        // even when it has no stem entry.
        server.m_129784_().forEach(levelKey -> {
            ResourceLocation id = levelKey.m_135782_();
            dimensions.add(id.toString());
            // The stem key is rebuilt from the same location so the tag can be checked in the stem
            // registry; a dimension with no registry holder is simply not added to the separate
            // group.
            ResourceKey<LevelStem> dimensionKey = ResourceKey.m_135785_(Registries.f_256862_, id);
            dimensionRegistry.m_203636_(dimensionKey)
                    .filter(holder -> holder.m_203656_(SEPARATE_GROUP_TAG))
                    .ifPresent(holder -> separateGroupDimensions.add(id.toString()));
        });
        // The service gets the Forge config folder and a path the server resolves for a
        // LevelResource, along with both id lists.
        RUNTIME.start(
                FMLPaths.CONFIGDIR.get(),
                server.m_129843_(LevelResource.f_78182_),
                dimensions,
                separateGroupDimensions
        );
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Online players are saved first, while the service is still running; calling stop before
        // this would leave savePlayers working against a stopped service.
        RUNTIME.savePlayers(event.getServer().m_6846_().m_11314_());
        RUNTIME.stop();
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // stop is called here as well as in onServerStopping, so a shutdown that raises both
        // events calls it twice.
        RUNTIME.stop();
        SKYBLOCK_RETURNS.clear();
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RUNTIME.playerLogin(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RUNTIME.playerLogout(player);
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Both levels are turned into namespaced strings such as minecraft:the_nether before
            // they reach the service.
            RUNTIME.playerChangedDimension(player, dimensionId(event.getFrom()), dimensionId(event.getTo()));
        }
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            // Only the original is type-checked; the new entity and whether the clone came from a
            // death are passed through as they are.
            RUNTIME.playerCloned(original, event.getEntity(), event.isWasDeath());
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RUNTIME.playerRespawned(player);
        }
    }

    @SubscribeEvent
    public void onEntityTravel(EntityTravelToDimensionEvent event) {
        // The service decides for any entity, not only players, and cancelling the event keeps the
        // entity in its current dimension.
        if (RUNTIME.shouldBlockTravel(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // A bare /altreal behaves like /altreal help.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("altreal")
                .executes(context -> execute("help", context.getSource()));
        // Each name becomes a literal subcommand forwarded under the same name; no requires check
        // is attached to these, unlike the group, config and skyblock subtrees.
        for (String action : List.of("help", "list", "reload", "save", "restore", "reset_kits", "run_kit")) {
            root.then(Commands.m_82127_(action)
                    .executes(context -> execute(action, context.getSource())));
        }
        root.then(groupCommands());
        root.then(configCommands());
        root.then(skyblockCommands(event.getDispatcher()));
        event.getDispatcher().register(root);
    }

    /**
     * The whole subtree is gated by the level-2 check in requires. Brigadier tries a matching
     * literal before the argument, so "group list" and "group reset x" reach their literals, and
     * any other first word is read as a dimension followed by a group.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> groupCommands() {
        return Commands.m_82127_("group")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list")
                        .executes(context -> send(context.getSource(), RUNTIME.listDimensionGroups())))
                .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("dimension", StringArgumentType.string())
                                .suggests(AlternativeRealitiesForge1201::suggestDimensions)
                                .executes(context -> send(
                                        context.getSource(),
                                        RUNTIME.resetDimensionGroup(StringArgumentType.getString(context, "dimension"))
                                ))))
                .then(Commands.m_82129_("dimension", StringArgumentType.string())
                        .suggests(AlternativeRealitiesForge1201::suggestDimensions)
                        .then(Commands.m_82129_("group", StringArgumentType.string())
                                .suggests(AlternativeRealitiesForge1201::suggestGroups)
                                .executes(context -> send(
                                        context.getSource(),
                                        RUNTIME.setDimensionGroup(
                                                StringArgumentType.getString(context, "dimension"),
                                                StringArgumentType.getString(context, "group")
                                        )
                                ))));
    }

    /**
     * Gated like the group subtree. set accepts only true or false through the bool argument, and
     * each reply list from the service is sent back line by line.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> configCommands() {
        return Commands.m_82127_("config")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list")
                        .executes(context -> send(context.getSource(), RUNTIME.listRuntimeConfig())))
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("option", StringArgumentType.string())
                                .suggests(AlternativeRealitiesForge1201::suggestConfigOptions)
                                .executes(context -> send(
                                        context.getSource(),
                                        RUNTIME.getRuntimeConfig(StringArgumentType.getString(context, "option"))
                                ))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("option", StringArgumentType.string())
                                .suggests(AlternativeRealitiesForge1201::suggestConfigOptions)
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .executes(context -> send(
                                                context.getSource(),
                                                RUNTIME.setRuntimeConfig(
                                                        StringArgumentType.getString(context, "option"),
                                                        BoolArgumentType.getBool(context, "value")
                                                )
                                        )))));
    }

    /**
     * The dispatcher is captured so enter and leave can run vanilla commands as the caller's own
     * source; those commands need the same permission level this requires check enforces.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> skyblockCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        return Commands.m_82127_("skyblock")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("enter")
                        .executes(context -> enterSkyblock(context.getSource(), dispatcher)))
                .then(Commands.m_82127_("leave")
                        .executes(context -> leaveSkyblock(context.getSource(), dispatcher)));
    }

    private static int enterSkyblock(CommandSourceStack source, CommandDispatcher<CommandSourceStack> dispatcher) {
        // Console or command-block sources get a message rather than an error, and send still
        // returns 1.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            return send(source, List.of("This command needs a player context."));
        }
        String currentDimension = player.m_284548_().m_46472_().m_135782_().toString();
        // A repeated enter from inside skyblock leaves the stored point alone, so the outside
        // location is not overwritten by a skyblock position.
        if (!currentDimension.equals("alternative_realities:skyblock_testing")) {
            SKYBLOCK_RETURNS.put(
                    player.m_20148_(),
                    new ReturnPoint(currentDimension, player.m_20185_(), player.m_20186_(), player.m_20189_())
            );
        }
        try {
            prepareSkyblock(dispatcher, source);
            // @s resolves to the calling player because the caller's source is passed to execute.
            dispatcher.execute("execute in alternative_realities:skyblock_testing run teleport @s 0.5 65 0.5", source);
            // Releases the force-load added in prepareSkyblock once the platform exists and the
            // player has been moved onto it.
            dispatcher.execute("execute in alternative_realities:skyblock_testing run forceload remove -3 -3 3 3", source);
            return send(source, List.of("Entered the Alternative Realities skyblock test dimension."));
        } catch (CommandSyntaxException exception) {
            return send(source, List.of("Could not enter the skyblock test dimension: " + exception.getMessage()));
        }
    }

    private static int leaveSkyblock(CommandSourceStack source, CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            return send(source, List.of("This command needs a player context."));
        }
        // Leaving from outside is refused before the stored point is removed, so it is not used
        // up.
        if (!player.m_284548_().m_46472_().m_135782_().toString().equals("alternative_realities:skyblock_testing")) {
            return send(source, List.of("You are not in the skyblock test dimension."));
        }
        ReturnPoint destination = SKYBLOCK_RETURNS.remove(player.m_20148_());
        if (destination == null) {
            // Used when nothing is stored, for example after a server stop has cleared the map;
            // the player goes to 0.5 100 0.5 in the overworld.
            destination = new ReturnPoint("minecraft:overworld", 0.5, 100.0, 0.5);
        }
        // Locale.ROOT keeps '.' as the decimal mark so the command parses in every locale; x =
        // 12.25 becomes "12.250000".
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

    private static void prepareSkyblock(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source)
            throws CommandSyntaxException {
        // Every command below runs in the skyblock dimension, wherever the source currently is.
        String prefix = "execute in alternative_realities:skyblock_testing run ";
        // Chunks -1..0 on both axes, which hold the whole platform, are force-loaded so the fills
        // below can reach them.
        dispatcher.execute(prefix + "forceload add -3 -3 3 3", source);
        // Both fills replace only air, so blocks changed on an earlier visit are kept, and a fill
        // that finds no air fails because its layer already stands. Stone covers x/z -3..3 at y=63
        // (7x7). Grass covers -2..2 at y=64 (5x5). The teleport to 0.5 65 0.5 centres the player on
        // block 0,0 standing on the grass.
        try {
            dispatcher.execute(prefix + "fill -3 63 -3 3 63 3 minecraft:stone replace minecraft:air", source);
        } catch (CommandSyntaxException layerAlreadyBuilt) {
        }
        try {
            dispatcher.execute(prefix + "fill -2 64 -2 2 64 2 minecraft:grass_block replace minecraft:air", source);
        } catch (CommandSyntaxException layerAlreadyBuilt) {
        }
    }

    private static CompletableFuture<Suggestions> suggestDimensions(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        // The list is requested from the service on each suggestion request, so it follows runtime
        // changes.
        RUNTIME.loadedDimensionIds().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestGroups(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        RUNTIME.configuredGroupIds().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestConfigOptions(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        RUNTIME.runtimeConfigOptionNames().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static int execute(String action, CommandSourceStack source) {
        // Non-player sources reach the service with a null player.
        Object player = source.m_81373_() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        return send(source, RUNTIME.command(action, player));
    }

    /**
     * Each string goes out as its own literal chat line. The result is always 1, so Brigadier
     * counts the command as succeeded even when the lines report an error.
     */
    private static int send(CommandSourceStack source, List<String> messages) {
        for (String message : messages) {
            source.m_288197_(() -> Component.m_237113_(message), false);
        }
        return 1;
    }

    private static String dimensionId(ResourceKey<Level> key) {
        return key.m_135782_().toString();
    }

    /**
     * Stores only dimension id and position; the player's facing is not kept, so leave restores
     * place but not rotation.
     */
    private record ReturnPoint(String dimension, double x, double y, double z) {
    }
}
