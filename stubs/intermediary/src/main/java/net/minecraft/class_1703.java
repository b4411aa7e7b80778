// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
// No client connects to the stand-in server: what would be sent to one goes nowhere.
package net.minecraft;

public class class_1703 {
    public void method_7623() {
    }
}
