package net.minecraft.core.component;

/** Stand-in for the game's DataComponentType: the key of one item component. */
public record DataComponentType<T>(String name) {
}
