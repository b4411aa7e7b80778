// Stand-in for Fabric API: a player joins, leaves, or is replaced by a new player object.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    public static final Event<Join> JOIN =
            new Event<>(listeners -> player -> listeners.forEach(listener -> listener.onJoin(player)));
    public static final Event<Leave> LEAVE =
            new Event<>(listeners -> player -> listeners.forEach(listener -> listener.onLeave(player)));
    public static final Event<CopyFrom> COPY_FROM = new Event<>(listeners -> (oldPlayer, newPlayer, alive) ->
            listeners.forEach(listener -> listener.copyFromPlayer(oldPlayer, newPlayer, alive)));
    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(listeners -> (oldPlayer, newPlayer, alive) ->
            listeners.forEach(listener -> listener.afterRespawn(oldPlayer, newPlayer, alive)));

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
