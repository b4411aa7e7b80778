// Stand-in for Minecraft: a permission level to run commands with.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(4);
}
