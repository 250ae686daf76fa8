package net.minecraft.core.component;

import net.minecraft.world.item.component.ItemContainerContents;

/** Stand-in for the game's DataComponents. */
public final class DataComponents {
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container");

    private DataComponents() {
    }
}
