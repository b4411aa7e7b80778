// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
// No client connects to the stand-in server: what would be sent to one goes nowhere.
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    public void method_14364(class_2748 packet) {
    }
}
