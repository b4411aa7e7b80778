// Stand-in for Minecraft: the armour slots, feet first, and the off-hand slot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    FEET,
    LEGS,
    CHEST,
    HEAD,
    OFFHAND
}
