// Stand-in for Minecraft: a player's connection. No client connects to the stand-in server, so
// packets go nowhere.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public void m_9829_(Packet<?> packet) {
    }

    public void send(Packet<?> packet) {
        m_9829_(packet);
    }
}
