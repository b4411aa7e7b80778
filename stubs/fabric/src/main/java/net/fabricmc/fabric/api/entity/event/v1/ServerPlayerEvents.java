// Stand-in for Fabric API: a player joins, leaves, or is replaced by a new player object.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    public static final Event<Join> JOIN = Event.of(Join.class);
    public static final Event<Leave> LEAVE = Event.of(Leave.class);
    public static final Event<CopyFrom> COPY_FROM = Event.of(CopyFrom.class);
    public static final Event<AfterRespawn> AFTER_RESPAWN = Event.of(AfterRespawn.class);

    private ServerPlayerEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onJoin(ServerPlayer player);
    }

    @FunctionalInterface
    public interface Leave {
        void onLeave(ServerPlayer player);
    }

    /** alive is false when the copy follows a death. */
    @FunctionalInterface
    public interface CopyFrom {
        void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
