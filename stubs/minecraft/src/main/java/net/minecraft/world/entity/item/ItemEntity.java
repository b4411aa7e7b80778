// Stand-in for Minecraft: an item lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import java.util.UUID;

public class ItemEntity extends Entity {
    public ItemEntity(ServerLevel level) {
        super("minecraft:item", UUID.randomUUID(), level);
    }
}
