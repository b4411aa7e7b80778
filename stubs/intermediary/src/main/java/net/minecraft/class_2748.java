// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
package net.minecraft;

public record class_2748(float progress, int level, int total) {
}
