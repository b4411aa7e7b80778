// Stand-in for Minecraft: a flying projectile such as an arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import java.util.UUID;

public class Projectile extends Entity {
    public Projectile(String type, ServerLevel level) {
        super(type, UUID.randomUUID(), level);
    }
}
