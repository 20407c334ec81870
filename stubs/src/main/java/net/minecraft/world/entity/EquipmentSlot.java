// Stand-in for the host enum net.minecraft.world.entity.EquipmentSlot, not the real one: the slots a
// living entity wears or holds items in.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
