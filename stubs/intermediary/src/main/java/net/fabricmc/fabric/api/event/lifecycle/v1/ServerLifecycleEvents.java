// Stand-in for Fabric API: the server lifecycle events the stand-in server fires.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    /**
     * Fabric API builds its events with EventFactory.createArrayBacked; Event.of exists only in
     * this stub.
     */
    public static final Event<ServerStarted> SERVER_STARTED = Event.of(ServerStarted.class);
    public static final Event<ServerStopping> SERVER_STOPPING = Event.of(ServerStopping.class);
    public static final Event<ServerStopped> SERVER_STOPPED = Event.of(ServerStopped.class);

    private ServerLifecycleEvents() {
    }

    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
