// Stand-in for Minecraft: anything with a position in a level.
package net.minecraft.world.entity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class Entity {
    private final String type;
    private final UUID uuid;
    protected ServerLevel level;
    private double x;
    private double y;
    private double z;

    public Entity(String type, UUID uuid, ServerLevel level) {
        this.type = type;
        this.uuid = uuid;
        this.level = level;
    }

    public String getEncodeId() {
        return type;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Level m_9236_() {
        return level;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level.getServer();
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, level, x, y, z, permissionLevel());
    }

    protected int permissionLevel() {
        return 0;
    }

    public String displayName() {
        return type;
    }

    /** Places the entity; a non-player entity also moves between the levels' entity lists. */
    public void moveTo(ServerLevel destination, double x, double y, double z) {
        if (!(this instanceof Player)) {
            level.entities().remove(this);
            destination.entities().add(this);
        }
        this.level = destination;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
