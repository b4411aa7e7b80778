// Stand-in for Minecraft: an NBT value that holds others, a compound or a list; its text is SNBT.
package net.minecraft.nbt;

public interface Tag {
}
