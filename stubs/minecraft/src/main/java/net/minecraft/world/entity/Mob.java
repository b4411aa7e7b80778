// Stand-in for Minecraft: a living creature that is not a player.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

import java.util.UUID;

public class Mob extends Entity {
    public Mob(String type, ServerLevel level) {
        super(type, UUID.randomUUID(), level);
    }
}
