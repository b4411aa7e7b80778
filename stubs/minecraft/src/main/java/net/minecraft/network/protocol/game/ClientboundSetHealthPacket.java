// Stand-in for Minecraft: tells a client its health and hunger.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health, int food, float saturation) implements Packet<Object> {
}
