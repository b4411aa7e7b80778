// Stand-in for Fabric API: the server's start and stop.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    /**
     * Fabric API also declares SERVER_STARTING and data-pack reload events; this stub does not.
     */
    public static final Event<ServerStarted> SERVER_STARTED = Event.of(ServerStarted.class);
    public static final Event<ServerStopping> SERVER_STOPPING = Event.of(ServerStopping.class);
    public static final Event<ServerStopped> SERVER_STOPPED = Event.of(ServerStopped.class);

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    /** Players are still online. */
    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
