// Stand-in for Minecraft: the players online.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * Names match case-sensitively here, while Minecraft's lookup ignores case.
     */
    public ServerPlayer byName(String name) {
        return players.stream().filter(player -> player.displayName().equals(name)).findFirst().orElse(null);
    }
}
