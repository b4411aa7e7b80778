/*
 * Connects NeoForge server and player lifecycle events to one static AlternativeRealitiesService
 * and registers the `/altreal` command tree. At server start it collects the loaded dimension ids
 * and the ones tagged `separate_group`. When the registry shows no tagged dimension, it reads the
 * tag's JSON files from resources instead, then starts the service with the config and world
 * paths. Login, logout, dimension change, clone and respawn events are forwarded as they come, and
 * any entity's travel to another dimension is canceled when the service asks for it. The mod also
 * adds config commands and a skyblock test pair that builds a small island and keeps each player's
 * return point in a static map, which is cleared when the server stops.
 */
package com.sylaro.alternativerealities.neoforge1211;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import com.sylaro.alternativerealities.core.DimensionGroupCommands;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@Mod("alternative_realities")
public final class AlternativeRealitiesNeoForge1211 {
    private static final TagKey<LevelStem> SEPARATE_GROUP_TAG = TagKey.create(
            Registries.LEVEL_STEM,
            Identifier.fromNamespaceAndPath("alternative_realities", "separate_group"));
    /**
     * Path of the same tag's JSON inside resource packs, read only by the fallback in
     * readSeparateGroupResourceHints.
     */
    private static final Identifier SEPARATE_GROUP_TAG_FILE = Identifier.fromNamespaceAndPath(
            "alternative_realities",
            "tags/dimension/separate_group.json");

    private static final DiagnosticSink DIAGNOSTICS = DiagnosticSink.standardError();
    /**
     * Static, so every event handler and command lambda shares one service instance.
     */
    private static final AlternativeRealitiesService RUNTIME = new AlternativeRealitiesService(
            new NeoForge1211PlayerStateAdapter(), DIAGNOSTICS);
    /**
     * Return points keyed by player UUID; an entry is written on entering skyblock from another
     * dimension and removed on leaving.
     */
    private static final Map<UUID, ReturnPoint> SKYBLOCK_RETURNS = new LinkedHashMap<>();

    public AlternativeRealitiesNeoForge1211() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        List<String> dimensions = new ArrayList<>();
        List<String> separateGroupDimensions = new ArrayList<>();
        Registry<LevelStem> dimensionRegistry = server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM);
        // Each level key is mapped to a LevelStem key with the same identifier, so the dimension's
        // registry entry can be tested for the tag.
        server.levelKeys().forEach(levelKey -> {
            Identifier id = levelKey.identifier();
            dimensions.add(id.toString());
            ResourceKey<LevelStem> dimensionKey = ResourceKey.create(Registries.LEVEL_STEM, id);
            dimensionRegistry.get(dimensionKey)
                    .filter(holder -> holder.is(SEPARATE_GROUP_TAG))
                    .ifPresent(holder -> separateGroupDimensions.add(id.toString()));
        });
        // The tag files are consulted only when the registry check finds no tagged dimension; one
        // registry hit is enough to skip the fallback.
        if (separateGroupDimensions.isEmpty()) {
            separateGroupDimensions.addAll(readSeparateGroupResourceHints(server, dimensions));
        }
        // Dimensions are passed in the order levelKeys yields them, together with the config
        // directory and the world root folder.
        RUNTIME.start(FMLPaths.CONFIGDIR.get(), server.getWorldPath(LevelResource.ROOT), dimensions, separateGroupDimensions);
    }

    /**
     * getResourceStack returns every pack's copy of the tag file in pack order, so later packs add
     * entries on top of earlier ones. Entries that are tag references (leading `#`) or dimensions
     * not loaded on this server are dropped, and the LinkedHashSet removes duplicates while
     * keeping first-seen order.
     */
    private static List<String> readSeparateGroupResourceHints(MinecraftServer server, List<String> loadedDimensions) {
        Set<String> loaded = new HashSet<>(loadedDimensions);
        Set<String> hints = new LinkedHashSet<>();
        for (Resource resource : server.getResourceManager().getResourceStack(SEPARATE_GROUP_TAG_FILE)) {
            try (Reader reader = resource.openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Follows tag `replace` semantics: a file with `"replace": true` discards
                // everything earlier packs contributed. For example, pack A lists `a:x`, pack B
                // replaces with `a:y`, and the result is only `a:y`.
                if (root.has("replace") && root.get("replace").getAsBoolean()) {
                    hints.clear();
                }
                if (!root.has("values") || !root.get("values").isJsonArray()) {
                    continue;
                }
                for (JsonElement entry : root.getAsJsonArray("values")) {
                    String id = tagEntryId(entry);
                    if (id != null && !id.startsWith("#") && loaded.contains(id)) {
                        hints.add(id);
                    }
                }
            } catch (Exception exception) {
                // A malformed file, such as a non-object root or a non-boolean `replace`, is
                // logged and skipped. Entries it already added stay in the set, and later packs
                // are still read.
                DIAGNOSTICS.log("Could not read dimension integration tag from " + resource.sourcePackId(), exception);
            }
        }
        // The returned list is immutable.
        return List.copyOf(hints);
    }

    /**
     * Accepts both tag entry forms: a plain string, or an object whose `id` is a string. Any other
     * shape yields null, which the caller skips.
     */
    private static String tagEntryId(JsonElement entry) {
        if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
            return entry.getAsString();
        }
        if (entry.isJsonObject()) {
            JsonElement id = entry.getAsJsonObject().get("id");
            if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()) {
                return id.getAsString();
            }
        }
        return null;
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Online players are saved before the service is stopped, while their state can still be
        // read.
        RUNTIME.savePlayers(event.getServer().getPlayerList().getPlayers());
        RUNTIME.stop();
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // stop is called here as well, and the static return-point map is cleared so points do not
        // carry over into the next server started in the same process.
        RUNTIME.stop();
        SKYBLOCK_RETURNS.clear();
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof checks pass only server-side players to the service.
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
            RUNTIME.playerChangedDimension(
                    player,
                    event.getFrom().identifier().toString(),
                    event.getTo().identifier().toString());
        }
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer player) {
            // The original entity is checked, and the new entity is passed alongside it with the
            // flag telling whether the clone came from a death.
            RUNTIME.playerCloned(player, event.getEntity(), event.isWasDeath());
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
        // Travel within the current dimension is never checked. The service is asked only for real
        // cross-dimension moves, and this applies to any entity, not only players.
        if (event.getEntity().level().dimension().equals(event.getDimension())) {
            return;
        }
        if (RUNTIME.shouldBlockTravel(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Running bare `/altreal` is the same as `/altreal help`. The root and the action literals
        // have no requires clause here, unlike the group, config and skyblock subtrees.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("altreal")
                .executes(context -> execute("help", context.getSource()));
        for (String action : List.of("help", "list", "reload", "save", "restore", "reset_kits", "run_kit")) {
            // Each lambda captures its own loop's `action`, so every literal forwards its own name
            // to RUNTIME.command.
            root.then(Commands.literal(action).executes(context -> execute(action, context.getSource())));
        }
        root.then(groupCommands());
        root.then(configCommands());
        root.then(skyblockCommands(event.getDispatcher()));
        event.getDispatcher().register(root);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> groupCommands() {
        // send fits the BiFunction reply shape, so group replies are shown like every other
        // command's.
        return DimensionGroupCommands.build(
                RUNTIME,
                Commands.hasPermission(Commands.LEVEL_GAMEMASTERS),
                AlternativeRealitiesNeoForge1211::send);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> configCommands() {
        // `option` is a single word or a quoted string, and `value` must be `true` or `false`.
        return Commands.literal("config")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("list")
                        .executes(context -> send(context.getSource(), RUNTIME.listRuntimeConfig())))
                .then(Commands.literal("get")
                        .then(Commands.argument("option", StringArgumentType.string())
                                .suggests(AlternativeRealitiesNeoForge1211::suggestConfigOptions)
                                .executes(context -> send(context.getSource(), RUNTIME.getRuntimeConfig(
                                        StringArgumentType.getString(context, "option"))))))
                .then(Commands.literal("set")
                        .then(Commands.argument("option", StringArgumentType.string())
                                .suggests(AlternativeRealitiesNeoForge1211::suggestConfigOptions)
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(context -> send(context.getSource(), RUNTIME.setRuntimeConfig(
                                                StringArgumentType.getString(context, "option"),
                                                BoolArgumentType.getBool(context, "value")))))));
    }

    /**
     * The dispatcher is captured so enter and leave can run the vanilla `execute in ... run
     * teleport` command as the calling source.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> skyblockCommands(
            CommandDispatcher<CommandSourceStack> dispatcher) {
        return Commands.literal("skyblock")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("enter")
                        .executes(context -> enterSkyblock(context.getSource(), dispatcher)))
                .then(Commands.literal("leave")
                        .executes(context -> leaveSkyblock(context.getSource(), dispatcher)));
    }

    private static int enterSkyblock(
            CommandSourceStack source,
            CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return send(source, List.of("This command needs a player context."));
        }
        // A return point is stored only when entering from another dimension, so running enter
        // again from inside skyblock keeps the first stored point. Only position is kept, not
        // rotation.
        String currentDimension = player.level().dimension().identifier().toString();
        if (!currentDimension.equals("alternative_realities:skyblock_testing")) {
            SKYBLOCK_RETURNS.put(player.getUUID(), new ReturnPoint(
                    currentDimension,
                    player.getX(),
                    player.getY(),
                    player.getZ()));
        }
        try {
            prepareSkyblock(source);
            // `0.5 65 0.5` is the centre of block (0, 65), standing on the grass layer that
            // prepareSkyblock places at y=64.
            dispatcher.execute("execute in alternative_realities:skyblock_testing run teleport @s 0.5 65 0.5", source);
            return send(source, List.of("Entered the Alternative Realities skyblock test dimension."));
        } catch (CommandSyntaxException exception) {
            // Failures are sent as ordinary messages, and send still returns 1.
            return send(source, List.of("Could not enter the skyblock test dimension: " + exception.getMessage()));
        }
    }

    private static int leaveSkyblock(
            CommandSourceStack source,
            CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return send(source, List.of("This command needs a player context."));
        }
        if (!player.level().dimension().identifier().toString()
                .equals("alternative_realities:skyblock_testing")) {
            return send(source, List.of("You are not in the skyblock test dimension."));
        }
        // The point is removed rather than read, so each stored point is used once.
        ReturnPoint destination = SKYBLOCK_RETURNS.remove(player.getUUID());
        // With no stored point, for example after a server restart cleared the map, the player is
        // sent to overworld 0.5, 100, 0.5.
        if (destination == null) {
            destination = new ReturnPoint(
                    "minecraft:overworld",
                    0.5,
                    100,
                    0.5);
        }
        // Locale.ROOT forces `.` as the decimal separator, so 12.5 is written as `12.500000` and
        // not `12,500000`, which the teleport parser would not accept.
        String command = String.format(
                Locale.ROOT,
                "execute in %s run teleport @s %.6f %.6f %.6f",
                destination.dimension(),
                destination.x(),
                destination.y(),
                destination.z());
        try {
            dispatcher.execute(command, source);
            return send(source, List.of("Left the skyblock test dimension."));
        } catch (CommandSyntaxException exception) {
            return send(source, List.of("Could not leave the skyblock test dimension: " + exception.getMessage()));
        }
    }

    private static void prepareSkyblock(CommandSourceStack source) throws CommandSyntaxException {
        // getLevel returns null when the dimension is not loaded; this is turned into a command
        // error that enterSkyblock reports.
        ServerLevel skyblock = source.getServer().getLevel(ResourceKey.create(
                Registries.DIMENSION,
                Identifier.parse("alternative_realities:skyblock_testing")));
        if (skyblock == null) {
            throw new SimpleCommandExceptionType(Component.literal(
                    "The skyblock test dimension is not loaded.")).create();
        }

        // Load the chunks around the origin before placing the island blocks.
        for (int chunkX = -1; chunkX <= 0; chunkX++) {
            for (int chunkZ = -1; chunkZ <= 0; chunkZ++) {
                skyblock.getChunk(chunkX, chunkZ);
            }
        }
        // Chunks -1..0 on each axis cover blocks -16..15, which contain the whole island. The 7x7
        // stone layer at y=63 and the 5x5 grass layer at y=64 fill only air, so existing blocks
        // are kept and repeated runs change nothing once the island exists.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                BlockPos position = new BlockPos(x, 63, z);
                if (skyblock.getBlockState(position).is(Blocks.AIR)) {
                    skyblock.setBlockAndUpdate(position, Blocks.STONE.defaultBlockState());
                }
            }
        }
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                BlockPos position = new BlockPos(x, 64, z);
                if (skyblock.getBlockState(position).is(Blocks.AIR)) {
                    skyblock.setBlockAndUpdate(position, Blocks.GRASS_BLOCK.defaultBlockState());
                }
            }
        }
    }

    private static CompletableFuture<Suggestions> suggestDimensions(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {
        RUNTIME.loadedDimensionIds().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestGroups(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {
        RUNTIME.configuredGroupIds().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestConfigOptions(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {
        // Every option name is offered regardless of what has already been typed.
        RUNTIME.runtimeConfigOptionNames().forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static int execute(String action, CommandSourceStack source) {
        // The player is null when the source is the console or a non-player entity, and the
        // service receives that null as is.
        Object player = source.getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        return send(source, RUNTIME.command(action, player));
    }

    private static int send(CommandSourceStack source, List<String> messages) {
        for (String message : messages) {
            // Each line is sent as its own message, with the broadcast-to-operators flag off.
            source.sendSuccess(() -> Component.literal(message), false);
        }
        // Returns 1 whatever the messages say, so Brigadier counts every reply, including error
        // text, as success.
        return 1;
    }

    /**
     * A dimension id and a position, without rotation.
     */
    private record ReturnPoint(String dimension, double x, double y, double z) {
    }
}
