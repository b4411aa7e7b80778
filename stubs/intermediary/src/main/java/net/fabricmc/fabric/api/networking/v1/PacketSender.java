// Stand-in for Fabric API: handed to join listeners; the project's code sends nothing with it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
