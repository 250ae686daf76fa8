package net.minecraft.world.entity;

/** Stand-in for the game's EquipmentSlot. */
public enum EquipmentSlot {
    /**
     * The game also has a BODY slot, which this stub lacks.
     */
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
