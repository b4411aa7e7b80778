/*
 * Connects one shared AlternativeRealitiesService to Fabric server events and commands. The
 * service is built once with the Fabric player-state adapter and a standard-error diagnostic sink.
 * It receives start, stop, join, disconnect, dimension-change, clone and respawn callbacks. On
 * server start it collects the id of every loaded world, plus the subset tagged separate_group,
 * and hands both lists to the service with the config directory and a save path from the server.
 * An /altreal command tree forwards the chosen action name to the service and echoes back the
 * messages it returns.
 */
package com.sylaro.alternativerealities.fabric1211;

import com.sylaro.alternativerealities.core.AlternativeRealitiesService;
import com.sylaro.alternativerealities.core.DiagnosticSink;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5363;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class AlternativeRealitiesFabric1211 implements ModInitializer {
    /**
     * Tag in the dimension registry under alternative_realities:separate_group; start() checks
     * each world against it.
     */
    private static final class_6862<class_5363> SEPARATE_GROUP_TAG = class_6862.method_40092(class_7924.field_41224,
            class_2960.method_60655("alternative_realities", "separate_group"));
    /**
     * Created when the class loads, so every event handler and any caller of runtime() share one
     * service instance and its state.
     */
    private static final AlternativeRealitiesService RUNTIME = new AlternativeRealitiesService(
            new Fabric1211PlayerStateAdapter(),
            DiagnosticSink.standardError()
    );

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(AlternativeRealitiesFabric1211::start);
        // Players are saved while they are still connected, before the service stops. Stop also
        // runs on SERVER_STOPPED, so a normal shutdown reaches it twice.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            RUNTIME.savePlayers(server.method_3760().method_14571());
            RUNTIME.stop();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RUNTIME.stop());
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> RUNTIME.playerLogin(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> RUNTIME.playerLogout(handler.field_14140));
        // World keys are turned into namespace:path strings, the same form start() uses for its
        // dimension lists.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> RUNTIME
                .playerChangedDimension(
                        player,
                        origin.method_27983().method_29177().toString(),
                        destination.method_27983().method_29177().toString()
                ));
        // Fabric's alive flag is true when the copy did not come from a death, so the negation
        // tells the service whether the player died.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> RUNTIME
                .playerCloned(oldPlayer, newPlayer, !alive));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> RUNTIME
                .playerRespawned(newPlayer));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // A bare /altreal runs help. The loop adds one literal child per action, and each
            // lambda captures its own action string.
            var root = class_2170.method_9247("altreal").executes(context -> execute("help", context.getSource()));
            for (String action : List.of("help", "list", "reload", "save", "restore", "reset_kits", "run_kit")) {
                root.then(class_2170.method_9247(action).executes(context -> execute(action, context.getSource())));
            }
            dispatcher.register(root);
        });
    }

    public static AlternativeRealitiesService runtime() {
        return RUNTIME;
    }

    private static void start(MinecraftServer server) {
        List<String> dimensions = new ArrayList<>();
        List<String> separateGroupDimensions = new ArrayList<>();
        // A world whose key has no entry in this registry is still added to dimensions but never
        // to separateGroupDimensions.
        var dimensionRegistry = server.method_30611().method_30530(class_7924.field_41224);
        server.method_3738().forEach(world -> {
            String dimensionId = world.method_27983().method_29177().toString();
            dimensions.add(dimensionId);
            // Look up the dimension entry matching the world key and check its tag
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

    /**
     * Only a server player is passed on; console and other non-player sources give null, and the
     * service chooses how to answer them. Each message goes back as literal text only to the
     * sender, and the result is 1 whatever the service returned.
     */
    private static int execute(String action, class_2168 source) {
        class_3222 player = source.method_9228() instanceof class_3222 serverPlayer
                ? serverPlayer
                : null;
        List<String> messages = RUNTIME.command(action, player);
        for (String message : messages) {
            source.method_9226(() -> class_2561.method_43470(message), false);
        }
        return 1;
    }
}
