// Stand-in for Fabric API: a player's connection joining and leaving the stand-in server.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    /**
     * Fabric API also has an INIT event for this connection, which this stub leaves out.
     */
    public static final Event<Join> JOIN = Event.of(Join.class);
    public static final Event<Disconnect> DISCONNECT = Event.of(Disconnect.class);

    private ServerPlayConnectionEvents() {
    }

    public interface Join {
        void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(class_3244 handler, MinecraftServer server);
    }
}
