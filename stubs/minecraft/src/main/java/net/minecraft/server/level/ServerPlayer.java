// Stand-in for Minecraft: a connected player; chat sent to it is printed by the stand-in server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl();
    public final ServerGamePacketListenerImpl connection = f_8906_;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ServerLevel m_284548_() {
        return level;
    }

    public void sendSystemMessage(Component message) {
        level.getServer().print(message.getString());
    }

    /** Every player of the stand-in server is an operator of the highest level. */
    @Override
    protected int permissionLevel() {
        return 4;
    }
}
