package net.minecraft.world.inventory.tooltip;

/** Stand-in for the game's TooltipComponent: data for a picture inside an item tooltip. */
public interface TooltipComponent {
}
