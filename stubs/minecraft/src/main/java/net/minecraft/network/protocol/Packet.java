// Stand-in for Minecraft: a message to a client.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
