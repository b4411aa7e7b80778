// Stand-in for Minecraft: who runs a command, where, and with which permission level.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final Entity entity;
    private final ServerLevel level;
    private final double x;
    private final double y;
    private final double z;
    private final int permission;

    public CommandSourceStack(Entity entity, ServerLevel level, double x, double y, double z, int permission) {
        this.entity = entity;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.permission = permission;
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public Entity m_81373_() {
        return entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public double[] position() {
        return new double[]{x, y, z};
    }

    public CommandSourceStack m_81325_(int permission) {
        return new CommandSourceStack(entity, level, x, y, z, permission);
    }

    public CommandSourceStack withMaximumPermission(PermissionSet permissions) {
        return m_81325_(Math.max(permission, permissions.level()));
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(entity, level, x, y, z, permission);
    }

    /** Feedback reaches a player source; other sources have nobody to tell. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here, while vanilla also relays the message to online
        // operators when it is true.
        sendSystemMessage(message.get());
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        m_288197_(message, broadcastToOps);
    }

    public void sendFailure(Component message) {
        // Vanilla colours a failure red before sending it; here the message goes out unchanged.
        sendSystemMessage(message);
    }

    private void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        }
    }
}
