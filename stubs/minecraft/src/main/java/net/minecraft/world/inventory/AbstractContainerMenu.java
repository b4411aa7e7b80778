// Stand-in for Minecraft: an open inventory screen. No client connects to the stand-in server,
// so there is nobody to send changed slots to.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void m_38946_() {
    }
}
