// Stand-in for Fabric API: a player replaced by a new player object, as on respawn after death.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;

public final class ServerPlayerEvents {
    public static final Event<CopyFrom> COPY_FROM = Event.of(CopyFrom.class);
    public static final Event<AfterRespawn> AFTER_RESPAWN = Event.of(AfterRespawn.class);

    private ServerPlayerEvents() {
    }

    public interface CopyFrom {
        void copyFromPlayer(class_3222 oldPlayer, class_3222 newPlayer, boolean alive);
    }

    public interface AfterRespawn {
        void afterRespawn(class_3222 oldPlayer, class_3222 newPlayer, boolean alive);
    }
}
